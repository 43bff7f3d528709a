/*
 * Keeps a buttons panel and the expand label of its parent's top panel in opposite visibility.
 * Whenever the parent or the panel's visibility changes, the first component of the parent's top
 * panel is shown exactly when the panel is hidden.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.web.gui.components.WebButtonsPanel;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

public class ThesisWebButtonsPanel extends WebButtonsPanel {

    @Override
    public void setParent(Component parent) {
        // The parent is set first, so the refresh sees the new parent.
        super.setParent(parent);
        refreshExpandLabelVisibility();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        refreshExpandLabelVisibility();
    }

    protected void refreshExpandLabelVisibility() {
        // Nothing happens unless the parent provides a top panel.
        Component parent = getParent();
        if (parent instanceof HasTopPanel) {
            HorizontalLayout topPanel = ((HasTopPanel) parent).getTopPanel();
            //noinspection ConstantConditions
            Label expandLabel = (Label)topPanel.getComponent(0);
            expandLabel.setVisible(!isVisible());
        }
    }
}
