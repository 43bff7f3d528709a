/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Icon set lookups. */
public interface Icons {

    String NAME = "cuba_Icons";

    String get(Icon icon);

    interface Icon {
        String source();

        String iconName();
    }
}
