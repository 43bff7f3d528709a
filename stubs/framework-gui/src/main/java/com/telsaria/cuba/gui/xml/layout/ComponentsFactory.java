/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Timer;

/** Makes components by their XML name or interface. */
public interface ComponentsFactory {

    String NAME = "cuba_ComponentsFactory";

    <T extends Component> T createComponent(String name);

    <T extends Component> T createComponent(Class<T> type);

    <T extends Component> T create(Class<T> type);

    <T extends Component> T create(String name);

    Timer createTimer();
}
