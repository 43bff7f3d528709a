/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

/** The container of one tab (or the single-mode area) of the work area: it shows the breadcrumbs' last window. */
public interface TabWindowContainer extends com.vaadin.ui.Component {

    WindowBreadCrumbs getBreadCrumbs();
}
