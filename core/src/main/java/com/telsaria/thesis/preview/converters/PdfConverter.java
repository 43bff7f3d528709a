package com.telsaria.thesis.preview.converters;

import com.telsaria.thesis.core.app.preview.FilePreviewException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each call converts one input stream into PDF written to the given output stream. Implementations
 * report failures as FilePreviewException.
 */
public interface PdfConverter {

    /*
     * Converts the data read from the InputStream to PDF and writes it to the OutputStream.
     * is   - input stream to read from
     * os   - output stream to write to
     * pdfA - whether the output should be PDF/A
     */
    void convert(InputStream is, OutputStream os, boolean pdfA) throws FilePreviewException;
}
