/*
 * Holds, with no setters, the two files of one scanned page: the full image that sendImages
 * uploads and its preview.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import java.io.File;

public class PageDescriptor {

    private File imageFile;
    private File previewFile;

    public PageDescriptor(File imageFile, File previewFile) {
        this.imageFile = imageFile;
        this.previewFile = previewFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    public File getPreviewFile() {
        return previewFile;
    }
}
