/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ButtonsPanel;

/** A panel of buttons over a Vaadin horizontal layout. */
public class WebButtonsPanel extends WebAbstractBox<com.vaadin.ui.HorizontalLayout> implements ButtonsPanel {

    protected boolean alwaysVisible;

    public WebButtonsPanel() {
        component = new com.vaadin.ui.HorizontalLayout();
        component.setMargin(false);
        component.setStyleName("c-buttons-panel");
    }
}
