/*
 * Builds an upload popup button through the component factory in place of a plain popup button.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.PopupButtonLoader;
import com.telsaria.thesis.gui.components.UploadPopupButton;

public class UploadPopupButtonLoader extends PopupButtonLoader {

    @Override
    @SuppressWarnings("unchecked")
    public void createComponent() {
        resultComponent = (UploadPopupButton) factory.create("uploadPopupButton");
        loadId(resultComponent, element);

        // Content is created only after the new component exists and has its id.
        createContent();
    }
}
