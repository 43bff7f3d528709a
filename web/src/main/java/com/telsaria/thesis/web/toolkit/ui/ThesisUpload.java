package com.telsaria.thesis.web.toolkit.ui;

import com.telsaria.cuba.web.widgets.CubaFileUpload;

/**
 * Upload of the project's upload fields: shown as a button, or, inside popup menus, as a plain menu entry.
 */
public class ThesisUpload extends CubaFileUpload {

    public void setButton(boolean button) {
        if (button) {
            removeStyleName("thesis-upload-link");
        } else {
            addStyleName("thesis-upload-link");
        }
    }
}
