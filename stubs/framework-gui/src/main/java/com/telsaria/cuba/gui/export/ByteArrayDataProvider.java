/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A download whose content is a byte array. */
public class ByteArrayDataProvider implements ExportDataProvider {

    private final byte[] data;

    public ByteArrayDataProvider(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream provide() {
        return new ByteArrayInputStream(data);
    }
}
