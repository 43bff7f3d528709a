/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.export;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A download whose content is a file of the file storage. */
public class FileDataProvider implements ExportDataProvider {

    protected final FileDescriptor fileDescriptor;

    public FileDataProvider(FileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    @Override
    public InputStream provide() {
        FileStorageService fileStorageService = AppBeans.get(FileStorageService.NAME);
        try {
            return new ByteArrayInputStream(fileStorageService.loadFile(fileDescriptor));
        } catch (FileStorageException e) {
            throw new RuntimeException("Unable to read file " + fileDescriptor.getName(), e);
        }
    }
}
