/*
 * A web button that keeps a checked flag and shows it with a "checked" style name and icon. It
 * also requests focus before its action runs.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebButton;

public class CheckablePopupButtonActionButton extends WebButton {
    public static final String NAME = "checkablePopupButtonActionButton";

    boolean checked = false;

    public CheckablePopupButtonActionButton() {
        component.addStyleName("checkable-button");
    }

    @Override
    protected void beforeActionPerformed() {
        requestFocus();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Unchanged values are skipped, so the style and icon change only on a real transition;
        // toggleCheck flips the flag through this method.
        if(this.checked != checked) {
            this.checked = checked;
            if(checked) {
                component.addStyleName("checked");
                setIcon("icons/checked.png");
            } else {
                component.removeStyleName("checked");
                setIcon(null);
            }
        }
    }

    public void toggleCheck() {
        setChecked(! checked);
    }
}
