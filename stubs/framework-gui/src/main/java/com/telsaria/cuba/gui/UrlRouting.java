/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.navigation.NavigationState;

/** The state of the browser's URL in the current UI. */
public interface UrlRouting {

    /** The navigation state the current URL holds. */
    NavigationState getState();
}
