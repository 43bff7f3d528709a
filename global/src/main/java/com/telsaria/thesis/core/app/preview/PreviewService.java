/*
 * Declares preview conversion: checking format support, listing supported formats, and rendering a
 * stored file to PDF bytes.
 */
package com.telsaria.thesis.core.app.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;

import java.util.Set;

public interface PreviewService {
    String NAME = "thesis_PreviewService";

    boolean support(String format);
    Set<String> getSupportedFormats();
    byte[] toPdf(FileDescriptor file) throws FilePreviewException;
}
