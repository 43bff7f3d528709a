package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.preview.converters.PdfConverter;

import java.util.Set;

public interface PreviewManager {

    String NAME = "df_PreviewManager";

    /**
     * Tells whether a converter is registered for the given file extension.
     */
    boolean support(String fileExt);

    /**
     * Returns all file extensions which can be converted to PDF
     *
     * @return Set of file extensions
     */
    Set<String> getSupportedFormats();

    /**
     * Binds a converter class to an extension.
     */
    void register(String fileExt, Class<? extends PdfConverter> converterClass);

    void unregister(String fileExt);

    /**
     * Returns PDF file from cache if it presented or regular PDF content in other case
     *
     * @param fileDescriptor File descriptor
     * @return Content of PDF file
     * @throws FilePreviewException
     */
    byte[] toCachedPdf(FileDescriptor fileDescriptor) throws FilePreviewException;

    /**
     * Performs conversion file to PDF format
     *
     * @param fileDescriptor Object encapsulating information about file
     * @return Content of PDF file
     * @throws FilePreviewException
     */
    byte[] toPdf(FileDescriptor fileDescriptor) throws FilePreviewException;

    /**
     * Performs conversion file to PDF-A format
     *
     * @param fileDescriptor Object encapsulating information about file
     * @return Content of PDF file
     * @throws FilePreviewException
     */
    byte[] toPdfA(FileDescriptor fileDescriptor) throws FilePreviewException;

}
