/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.theme;

/** Gives the constants (sizes, widths) of the theme of the current client. */
public interface ThemeConstantsManager {

    String NAME = "cuba_ThemeConstantsManager";

    ThemeConstants getConstants();
}
