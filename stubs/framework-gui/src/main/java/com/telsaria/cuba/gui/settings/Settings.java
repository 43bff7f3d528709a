/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.settings;

import org.dom4j.Element;

/** The saved settings of a screen: one XML element per component id. */
public interface Settings {

    Element get(String componentId);

    boolean isModified();

    void setModified(boolean modified);

    void commit();
}
