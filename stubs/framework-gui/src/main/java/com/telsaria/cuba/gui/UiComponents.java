/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.Component;

/** Makes components by interface or XML name. */
public interface UiComponents {

    String NAME = "cuba_UiComponents";

    <T extends Component> T create(String name);

    <T extends Component> T create(Class<T> type);
}
