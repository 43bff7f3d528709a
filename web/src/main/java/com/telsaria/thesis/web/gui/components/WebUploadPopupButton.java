/*
 * Adds an upload entry to a popup button. A file upload field is created through UiComponents, its
 * upload widget is placed in the popup's layout, and the given action runs once an upload
 * succeeds. The field is returned so callers can configure it further. Null is returned when the
 * action is null or the popup content is not a Layout.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.thesis.gui.components.UploadPopupButton;
import com.telsaria.thesis.web.toolkit.ui.ThesisUpload;
import com.vaadin.ui.Layout;

import java.util.Optional;

public class WebUploadPopupButton extends WebPopupButton implements UploadPopupButton {

    @Override
    public FileUploadField addUploadAction(Action action) {
        if (action != null && vPopupComponent instanceof Layout) {
            // The cast expects the "upload" component to be a ThesisWebFileUploadField; any other
            // type throws ClassCastException here.
            final ThesisWebFileUploadField webFileUploadField = (ThesisWebFileUploadField) AppBeans.get(UiComponents.class)
                    .create("upload");

            // The action fires only after a file upload succeeds, with this popup button as the
            // source component.
            webFileUploadField.addFileUploadSucceedListener(e -> action.actionPerform(this));

            webFileUploadField.setUploadButtonCaption(action.getCaption());
            ThesisUpload uploadButton = webFileUploadField.getThesisUpload();
            Optional.ofNullable(uploadButton).ifPresent(u -> u.setButton(false));

            uploadButton.setSizeFull();
            uploadButton.setStyleName("webUploadPopupButton");

            ((Layout) vPopupComponent).addComponent(uploadButton);

            // Auto-close is turned off for the popup, and markAsDirty then makes Vaadin send the
            // changed component state to the client.
            component.setAutoClose(false);
            component.markAsDirty();

            // Registering in actionOrder and applying permissions happen after the upload widget
            // is placed in the popup layout.
            actionOrder.add(action);
            // The field takes the action's id, but only when this popup button itself has an id.
            if (getId() != null) {
                webFileUploadField.setId(action.getId());
            }
            actionsPermissions.apply(action);
            return webFileUploadField;
        }
        return null;
    }
}
