/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** What closes a window: its close button, a shortcut, a breadcrumb or the tab's close. */
public enum CloseOriginType {
    CLOSE_BUTTON, SHORTCUT, BREADCRUMBS, TAB_CLOSE
}
