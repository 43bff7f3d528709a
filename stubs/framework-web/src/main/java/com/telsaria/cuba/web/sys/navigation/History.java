/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.navigation;

import com.telsaria.cuba.gui.navigation.NavigationState;

/** The navigation history of a web UI. */
public interface History {

    void forward(NavigationState state);

    NavigationState getNow();
}
