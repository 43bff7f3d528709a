/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.UrlRouting;
import com.telsaria.cuba.gui.navigation.NavigationState;
import com.telsaria.cuba.web.AppUI;

/** The URL routing of a web UI: the navigation state is the page's URI fragment. */
public class WebUrlRouting implements UrlRouting {

    protected final AppUI ui;

    public WebUrlRouting(AppUI ui) {
        this.ui = ui;
    }

    @Override
    public NavigationState getState() {
        return NavigationState.parse(ui.getPage() == null ? null : ui.getPage().getUriFragment());
    }
}
