/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The CSS layout composite fields (date field, picker) are built in. */
public class CubaCssActionsLayout extends com.vaadin.ui.CssLayout {
}
