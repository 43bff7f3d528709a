/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.InputStream;

/** Stores the contents of files described by {@link FileDescriptor}s. */
public interface FileStorageAPI {

    String NAME = "cuba_FileStorage";

    long saveStream(FileDescriptor fileDescr, InputStream inputStream) throws FileStorageException;

    void saveFile(FileDescriptor fileDescr, byte[] data) throws FileStorageException;

    void removeFile(FileDescriptor fileDescr) throws FileStorageException;

    InputStream openStream(FileDescriptor fileDescr) throws FileStorageException;

    byte[] loadFile(FileDescriptor fileDescr) throws FileStorageException;

    boolean fileExists(FileDescriptor fileDescr);
}
