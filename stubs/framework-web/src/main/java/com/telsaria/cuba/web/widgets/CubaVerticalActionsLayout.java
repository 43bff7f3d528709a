/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The vertical layout the framework's composite components (tables, previewers) are built in. */
public class CubaVerticalActionsLayout extends com.vaadin.ui.VerticalLayout {

    public CubaVerticalActionsLayout() {
        setMargin(false);
        setSpacing(false);
    }
}
