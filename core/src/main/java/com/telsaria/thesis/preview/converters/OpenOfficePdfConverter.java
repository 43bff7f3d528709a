/*
 * Converts office documents to PDF through an office suite driven by JODConverter. The input
 * stream is written to a temp file, a conversion task exports it to a second temp file, and that
 * file is then copied to the output stream. Each call uses its own temp directory, named from a
 * counter shared by all instances, and deletes it afterwards. The input format comes from the
 * extension of the FileDescriptor's name, and the output format is either the registry's standard
 * PDF format or a PDF/A format built here. Export filter data is assembled by overridable methods,
 * and modifyDocument is a hook for altering the loaded document before export.
 */
package com.telsaria.thesis.preview.converters;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.preview.office.OpenOfficeIntegration;
import com.sun.star.lang.XComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.artofsolving.jodconverter.StandardConversionTask;
import org.artofsolving.jodconverter.document.DefaultDocumentFormatRegistry;
import org.artofsolving.jodconverter.document.DocumentFamily;
import org.artofsolving.jodconverter.document.DocumentFormat;
import org.artofsolving.jodconverter.document.DocumentFormatRegistry;
import org.artofsolving.jodconverter.office.OfficeException;

public class OpenOfficePdfConverter implements PdfConverter {

    private OpenOfficeIntegration openOfficeIntegration;

    /**
     * Static and shared across instances; it is used only to look up formats by extension.
     */
    private static final DocumentFormatRegistry formatRegistry = new DefaultDocumentFormatRegistry();

    /**
     * Used only for its name, whose extension selects the input format.
     */
    private FileDescriptor file;

    /**
     * Shared by all instances, so concurrent conversions get distinct directories: preview1,
     * preview2, and so on.
     */
    private static AtomicLong counter = new AtomicLong();

    private static final String PDF = "pdf";

    private static final int PDFX1A2001 = 1; // SelectPdfVersion value for PDF/A export

    /**
     * Sent as the Magnification entry of the export FilterData for both plain and PDF/A output.
     */
    private static final int MAGNIFICATION = 2;

    public OpenOfficePdfConverter(FileDescriptor file) {
        this.file = file;
        // The office integration comes from the bean container; it runs the conversion tasks and
        // can supply the temp root directory.
        this.openOfficeIntegration = AppBeans.get(OpenOfficeIntegration.class);
    }

    @Override
    public void convert(InputStream input, OutputStream output, boolean pdfA) throws FilePreviewException {
        try {
            // Any failure, including runtime errors from the office integration, is wrapped in
            // FilePreviewException.
            convertToPdf(input, output, pdfA);
        } catch (Exception e) {
            throw new FilePreviewException(e);
        }
    }

    protected void convertToPdf(InputStream is, OutputStream os, boolean pdfA) throws FilePreviewException {
        File tempDir = null;
        File output = null;
        FileInputStream fis = null;
        try {
            tempDir = createTempDir();
            // Both temp files share one random UUID, giving <uuid>.tmp for the input and
            // <uuid>_out.tmp for the output.
            String tempFileName = UUID.randomUUID().toString();
            File input = createTempFile(tempDir, tempFileName, is);
            // Passing null only builds the path; the office conversion writes the output file.
            output = createTempFile(tempDir, tempFileName + "_out", null);

            StandardConversionTask jodConversionTask = createConversionTask(input, output, pdfA);
            openOfficeIntegration.execute(jodConversionTask);

            // If the conversion produced no output file, opening it throws FileNotFoundException,
            // which is reported with the output path.
            fis = new FileInputStream(output);
            IOUtils.copy(fis, os);
        } catch (FileNotFoundException e) {
            throw new FilePreviewException("File " + output + " not found", e);
        } catch (IOException e) {
            throw new FilePreviewException(e);
        } finally {
            IOUtils.closeQuietly(fis);
            // Removes the directory with both temp files whether or not the conversion succeeded.
            deleteTempDir(tempDir);
        }
    }

    protected StandardConversionTask createConversionTask(File input, File output, boolean pdfA) {
        DocumentFormat outputFormat = (pdfA) ? toFormatPDFA() : formatRegistry.getFormatByExtension(PDF);
        StandardConversionTask jodConversionTask = new StandardConversionTask(input, output, outputFormat) {
            @Override
            protected Map<String, ?> getStoreProperties(File outputFile, XComponent document) {
                // PDF/A keeps the store properties of the custom format, which already carry its
                // filter data.
                if (pdfA) {
                    return super.getStoreProperties(outputFile, document);
                }
                // For plain PDF, the inherited properties are copied and their FilterData entry is
                // replaced by one that holds only Magnification.
                Map<String, Object> map = new HashMap<>(super.getStoreProperties(outputFile, document));
                map.putAll(getStoredProperties());
                return map;
            }

            @Override
            protected void modifyDocument(XComponent document) throws OfficeException {
                // The outer hook runs before the inherited document modification.
                OpenOfficePdfConverter.this.modifyDocument(document);
                super.modifyDocument(document);
            }
        };

        // Loading the document hidden keeps the office suite from opening a window.
        jodConversionTask.setDefaultLoadProperties(Collections.singletonMap("Hidden", Boolean.TRUE));
        // For example, a file named report.docx gives the extension docx and the registry's docx
        // format.
        jodConversionTask.setInputFormat(
                formatRegistry.getFormatByExtension(FilenameUtils.getExtension(file.getName())));
        return jodConversionTask;
    }

    protected void modifyDocument(XComponent document) {
        // hook for subclasses to adjust the document before export
    }

    protected File createTempDir() {
        String rootTempDir = StringUtils.isNotBlank(openOfficeIntegration.getTempDir()) ?
                openOfficeIntegration.getTempDir() : System.getProperty("java.io.tmpdir");
        // incrementAndGet gives each call a new number, so the first directory is named preview1.
        String tempDirName = String.format("preview%d", counter.incrementAndGet());
        File tempDir = new File(rootTempDir, tempDirName);
        tempDir.mkdirs();
        return tempDir;
    }

    protected File createTempFile(File dir, String name, InputStream is) throws FilePreviewException {
        try {
            // Every temp file gets the .tmp suffix.
            File temporaryFile = new File(dir, name + ".tmp");
            if (is != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(temporaryFile);
                    IOUtils.copy(is, fos);
                } finally {
                    IOUtils.closeQuietly(fos);
                }
            }
            return temporaryFile;
        } catch (Exception e) {
            throw new FilePreviewException(e);
        }
    }

    protected void deleteTempDir(File file) {
        // deleteQuietly removes the directory recursively and ignores null and errors, so it can
        // run in finally even when tempDir is still null.
        FileUtils.deleteQuietly(file);
    }

    protected DocumentFormat toFormatPDFA() {
        // Builds a PDF/A format for the text document family only, using the writer_pdf_Export
        // filter.
        DocumentFormat format = new DocumentFormat("PDF/A", PDF, "application/pdf");
        // getFilterData returns a fresh map, so adding SelectPdfVersion here leaves plain PDF
        // filter data unchanged.
        Map<String, Object> filterData = getFilterData();
        filterData.put("SelectPdfVersion", PDFX1A2001);

        Map<String, Object> properties = new HashMap<>();
        properties.put("FilterName", "writer_pdf_Export");
        properties.put("FilterData", filterData);

        format.setStoreProperties(DocumentFamily.TEXT, properties);
        return format;
    }

    protected Map<String, Object> getStoredProperties() {
        // These properties are merged into plain PDF export by getStoreProperties.
        Map<String, Object> storedProperties = new HashMap<>();
        storedProperties.put("FilterData", getFilterData());
        return storedProperties;
    }

    protected Map<String, Object> getFilterData() {
        // A new map is built on each call, so callers may change it freely.
        Map<String, Object> filterData = new HashMap<>();
        filterData.put("Magnification", MAGNIFICATION);
        return filterData;
    }
}
