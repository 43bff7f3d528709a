/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.TreeGrid;

/** The Vaadin tree grid inside a tree component. */
public class CubaTreeGrid<T> extends TreeGrid<T> {
}
