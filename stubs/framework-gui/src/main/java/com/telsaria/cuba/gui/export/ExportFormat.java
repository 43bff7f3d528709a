/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

/** A file format offered for download: its content type and extension. */
public final class ExportFormat {

    public static final ExportFormat XLS = new ExportFormat("application/vnd.ms-excel", "xls");
    public static final ExportFormat XLSX = new ExportFormat("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
    public static final ExportFormat HTML = new ExportFormat("text/html", "html");
    public static final ExportFormat PDF = new ExportFormat("application/pdf", "pdf");
    public static final ExportFormat ZIP = new ExportFormat("application/zip", "zip");
    public static final ExportFormat DOC = new ExportFormat("application/msword", "doc");
    public static final ExportFormat DOCX = new ExportFormat("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
    public static final ExportFormat XML = new ExportFormat("text/xml", "xml");
    public static final ExportFormat CSV = new ExportFormat("application/csv", "csv");
    public static final ExportFormat JPG = new ExportFormat("image/jpeg", "jpg");
    public static final ExportFormat PNG = new ExportFormat("image/png", "png");
    public static final ExportFormat TEXT = new ExportFormat("text/plain", "txt");
    public static final ExportFormat OCTET_STREAM = new ExportFormat("application/octet-stream", "");

    private static final ExportFormat[] ALL = {XLS, XLSX, HTML, PDF, ZIP, DOC, DOCX, XML, CSV, JPG, PNG, TEXT};

    private final String contentType;
    private final String fileExt;

    public ExportFormat(String contentType, String fileExt) {
        this.contentType = contentType;
        this.fileExt = fileExt;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileExt() {
        return fileExt;
    }

    /** The format of an extension (any case), or null when none is known. */
    public static ExportFormat getByExtension(String extension) {
        // The platform gives OCTET_STREAM for a null, empty or unknown extension; this stub gives
        // null in each of those cases, since OCTET_STREAM is left out of ALL.
        if (extension == null) {
            return null;
        }
        String ext = extension.toLowerCase();
        for (ExportFormat format : ALL) {
            if (format.fileExt.equals(ext)) {
                return format;
            }
        }
        return null;
    }
}
