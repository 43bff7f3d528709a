/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.net.URLConnection;

/** MIME types of files by their extension. */
public class FileTypesHelper {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /** The MIME type of a file name or an extension given with its dot (".pdf"); the default when unknown. */
    public static String getMIMEType(String fileName) {
        if (fileName == null) {
            return DEFAULT_MIME_TYPE;
        }
        String name = fileName.startsWith(".") ? "file" + fileName : fileName;
        String type = URLConnection.guessContentTypeFromName(name.toLowerCase());
        return type == null ? DEFAULT_MIME_TYPE : type;
    }
}
