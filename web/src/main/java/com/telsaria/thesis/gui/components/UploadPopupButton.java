/*
 * Popup button contract whose addUploadAction returns a file upload field for each added upload
 * action.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.PopupButton;

public interface UploadPopupButton extends PopupButton {
    String NAME = "uploadPopupButton";

    FileUploadField addUploadAction(Action action);
}
