/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.Fragments;
import com.telsaria.cuba.web.AppUI;

/** The fragments factory of a web UI. */
public class WebFragments implements Fragments {

    protected final AppUI ui;

    public WebFragments(AppUI ui) {
        this.ui = ui;
    }
}
