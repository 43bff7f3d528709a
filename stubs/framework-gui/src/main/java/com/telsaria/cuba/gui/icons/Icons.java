/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.icons;

/** Icon sets: an application's icons are enum constants naming their source. */
public interface Icons extends com.telsaria.cuba.gui.components.Icons {

    /** An icon of a set: its name and where it comes from ("icons/x.png", "font-icon:NAME"). */
    interface Icon extends com.telsaria.cuba.gui.components.Icons.Icon {
        String source();

        String iconName();
    }
}
