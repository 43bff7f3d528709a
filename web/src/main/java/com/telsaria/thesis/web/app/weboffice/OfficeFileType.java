package com.telsaria.thesis.web.app.weboffice;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A kind of office document the office web viewer shows (excel, word, ...): its viewer page path under
 * the office server URL and the file extensions it takes.
 */
public class OfficeFileType {

    protected final String name;
    protected String path;
    protected final Set<String> supportedExtensions = new LinkedHashSet<>();

    public OfficeFileType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addSupportedExtensions(String... extensions) {
        for (String extension : extensions) {
            supportedExtensions.add(extension.toLowerCase(Locale.ROOT));
        }
    }

    /** Whether this type takes the extension (without the dot, any case). */
    public boolean supported(String extension) {
        return extension != null && supportedExtensions.contains(extension.toLowerCase(Locale.ROOT));
    }
}
