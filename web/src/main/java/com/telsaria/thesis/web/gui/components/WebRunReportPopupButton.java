/*
 * Popup button that hides itself while it holds no actions, rechecking after each add or remove.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.thesis.gui.components.RunReportPopupButton;

public class WebRunReportPopupButton extends WebPopupButton implements RunReportPopupButton {
    @Override
    public void addAction(Action action) {
        super.addAction(action);
        refreshVisibility();
    }

    @Override
    public void removeAction(Action action) {
        super.removeAction(action);
        refreshVisibility();
    }

    /**
     * Visible exactly when getActions() is non-empty; for example, removing the last action hides
     * the button.
     */
    protected void refreshVisibility() {
        setVisible(!getActions().isEmpty());
    }
}
