/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import org.springframework.stereotype.Service;

import javax.inject.Inject;

/** The file storage service of the client tiers: the core's file store ({@link FileStorageAPI}). */
@Service(FileStorageService.NAME)
public class FileStorageServiceBean implements FileStorageService {

    @Inject
    protected FileStorageAPI fileStorage;

    @Override
    public void saveFile(FileDescriptor fileDescr, byte[] data) throws FileStorageException {
        fileStorage.saveFile(fileDescr, data);
    }

    @Override
    public void removeFile(FileDescriptor fileDescr) throws FileStorageException {
        fileStorage.removeFile(fileDescr);
    }

    @Override
    public byte[] loadFile(FileDescriptor fileDescr) throws FileStorageException {
        return fileStorage.loadFile(fileDescr);
    }

    @Override
    public boolean fileExists(FileDescriptor fileDescr) {
        return fileStorage.fileExists(fileDescr);
    }
}
