package com.telsaria.thesis.gui.components;

/**
 * {@link com.telsaria.thesis.web.ui.edocattachment.AsyncWebEmbeddedPreviewer} may download a file in asynchronous mode
 * if file size it larger than a standard constant.
 * This behavior can't be interrupted, but is must be switched off in some cases.
 * Methods from this interface might be used by external clients (or they may use{@link EmbeddedPreviewer Embedded previewer}
 * interface), but they must call {@link com.telsaria.thesis.gui.components.AsyncEmbeddedPreviewer#initAsyncFeatures() }
 * before any work with AsyncEmbeddedPreviewer. For example:
 * {@code
 * EmbeddedPreviewer previewArea = (EmbeddedPreviewer)getComponent("previewArea");
 * ((AsyncEmbeddedPreviewer) previewArea).initAsyncFeatures();
 * previewArea.setFileDescriptor(attachment.getFile());
 * }
 */
public interface AsyncEmbeddedPreviewer extends  EmbeddedPreviewer {

    /**
     * Method to enable async features.
     */
    void initAsyncFeatures();

}
