/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.navigation;

import com.telsaria.cuba.gui.navigation.NavigationState;
import com.telsaria.cuba.web.AppUI;

import java.util.ArrayList;
import java.util.List;

/** The navigation states a web UI went through, in order. */
public class WebHistory implements History {

    protected final AppUI ui;
    protected final List<NavigationState> states = new ArrayList<>();

    public WebHistory(AppUI ui) {
        this.ui = ui;
    }

    @Override
    public void forward(NavigationState state) {
        states.add(state);
    }

    @Override
    public NavigationState getNow() {
        return states.isEmpty() ? NavigationState.EMPTY : states.get(states.size() - 1);
    }
}
