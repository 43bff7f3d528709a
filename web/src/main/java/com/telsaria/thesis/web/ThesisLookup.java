/*
 * Lookup window that reuses the base layout, marks the select button as the primary action and
 * removes the icons from both the select and cancel buttons.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.gui.WebWindow;
import com.telsaria.cuba.web.toolkit.ui.CubaButton;
import com.telsaria.cuba.web.toolkit.ui.CubaVerticalActionsLayout;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;

public class ThesisLookup extends WebWindow.Lookup implements Window.Lookup {

    @Override
    protected ComponentContainer createLayout() {
        CubaVerticalActionsLayout components = (CubaVerticalActionsLayout) super.createLayout();

        // This relies on the base layout's order: its second child is a HorizontalLayout whose
        // first two children are select and then cancel. A different order breaks these casts.
        CubaButton selectButton = (CubaButton) ((HorizontalLayout) components.getComponent(1)).getComponent(0);
        CubaButton cancelButton = (CubaButton) ((HorizontalLayout) components.getComponent(1)).getComponent(1);

        selectButton.addStyleName("cuba-primary-action");
        selectButton.setIcon(null);
        cancelButton.setIcon(null);

        return components;
    }
}
