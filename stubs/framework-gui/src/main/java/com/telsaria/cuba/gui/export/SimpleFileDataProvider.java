/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** Provides the content of a file of the local file system (by its path) for export. */
public class SimpleFileDataProvider implements ExportDataProvider {

    protected final String filePath;

    public SimpleFileDataProvider(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public InputStream provide() {
        try {
            return new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Unable to read " + filePath, e);
        }
    }
}
