/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

/** Where a screen opens. */
public enum OpenMode implements com.telsaria.cuba.gui.Screens.LaunchMode {
    NEW_TAB, THIS_TAB, DIALOG, NEW_WINDOW, ROOT
}
