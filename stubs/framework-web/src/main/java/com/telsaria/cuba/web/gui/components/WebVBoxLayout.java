/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.VBoxLayout;

/** A vertical box over a Vaadin VerticalLayout. */
public class WebVBoxLayout extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements VBoxLayout {

    public WebVBoxLayout() {
        component = new com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout();
        component.setMargin(false);
        component.setSpacing(false);
    }
}
