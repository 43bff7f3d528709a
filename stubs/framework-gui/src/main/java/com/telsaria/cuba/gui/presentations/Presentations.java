/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.presentations;

import com.telsaria.cuba.security.entity.Presentation;

import java.util.Collection;

import org.dom4j.Element;

/** The saved presentations of one component: the current and default ones, their settings, adding and removing. */
public interface Presentations {

    Presentation getCurrent();

    void setCurrent(Presentation current);

    Element getSettings(Presentation presentation);

    void setSettings(Presentation presentation, Element element);

    Presentation getPresentation(Object presentationId);

    String getCaption(Object presentationId);

    Collection<Object> getPresentationIds();

    Presentation getDefault();

    void setDefault(Presentation p);

    void add(Presentation p);

    void remove(Presentation p);

    void modify(Presentation p);

    boolean isAutoSave(Presentation p);

    boolean isGlobal(Presentation p);

    void commit();

    Presentation getPresentationByName(String name);

    void addListener(PresentationsChangeListener listener);

    void removeListener(PresentationsChangeListener listener);
}
