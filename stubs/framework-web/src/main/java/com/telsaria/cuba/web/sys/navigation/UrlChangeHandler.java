/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.navigation;

import com.telsaria.cuba.gui.navigation.NavigationState;
import com.telsaria.cuba.web.AppUI;

import com.vaadin.server.Page;

/** Follows the browser's URL changes (back/forward) of a web UI into its history. */
public class UrlChangeHandler {

    protected final AppUI ui;

    public UrlChangeHandler(AppUI ui) {
        this.ui = ui;
    }

    public void handleUrlChange(Page.PopStateEvent event) {
        if (ui.getHistory() != null) {
            ui.getHistory().forward(NavigationState.parse(ui.getPage().getUriFragment()));
        }
    }
}
