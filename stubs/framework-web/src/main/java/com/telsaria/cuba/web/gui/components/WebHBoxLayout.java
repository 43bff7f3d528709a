/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.HBoxLayout;

/** A horizontal box over a Vaadin HorizontalLayout. */
public class WebHBoxLayout extends WebAbstractBox<com.vaadin.ui.HorizontalLayout> implements HBoxLayout {

    public WebHBoxLayout() {
        component = new com.vaadin.ui.HorizontalLayout();
        component.setMargin(false);
        component.setSpacing(false);
    }
}
