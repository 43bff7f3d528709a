/*
 * Declares a check of whether a PDF conforms to PDF/A. The PDF can be given as a stored file
 * descriptor or as raw bytes.
 */
package com.telsaria.thesis.core.app.pdf;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.IOException;

public interface PdfValidationService {
    String NAME = "thesis_PdfValidationService";

    boolean isValidPdfA(FileDescriptor file) throws IOException, FileStorageException;
    boolean isValidPdfA(byte[] bytes) throws IOException;
}
