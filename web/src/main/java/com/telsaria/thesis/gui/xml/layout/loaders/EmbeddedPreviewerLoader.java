/*
 * Builds the embedded previewer from its layout element in two steps. createComponent makes the
 * component and sets its id. loadComponent, which needs the resultComponent that createComponent
 * set, applies the common attributes, binds the component to the frame and turns the extension
 * attribute into a lowercase list.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.EmbeddedPreviewer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Loads an {@code embeddedPreviewer} element: the previewer and the file extensions it shows
 * ("supportedExtensions", comma-separated).
 */
public class EmbeddedPreviewerLoader extends AbstractComponentLoader<EmbeddedPreviewer> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(EmbeddedPreviewer.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);

        String extensions = element.attributeValue("supportedExtensions");
        // When the attribute is absent or blank, setSupportedExtensions is not called at all, so
        // the component keeps whatever list it already had.
        if (StringUtils.isNotBlank(extensions)) {
            List<String> supportedExtensions = new ArrayList<>();
            for (String extension : extensions.split(",")) {
                // Pieces that are blank are dropped and the rest are trimmed and lowercased, e.g.
                // " PDF, ,docx" splits into " PDF", " " and "docx" and gives the list pdf, docx.
                if (StringUtils.isNotBlank(extension)) {
                    supportedExtensions.add(extension.trim().toLowerCase());
                }
            }
            resultComponent.setSupportedExtensions(supportedExtensions);
        }
    }
}
