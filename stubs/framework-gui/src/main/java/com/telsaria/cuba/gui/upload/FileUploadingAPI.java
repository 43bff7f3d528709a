/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.upload;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

/** Keeps uploaded files in temporary storage until they are put into the file storage. */
public interface FileUploadingAPI {

    String NAME = "cuba_FileUploading";

    UUID saveFile(byte[] data) throws FileStorageException;

    UUID saveFile(InputStream stream) throws FileStorageException;

    UUID createEmptyFile() throws FileStorageException;

    File getFile(UUID fileId);

    FileDescriptor getFileDescriptor(UUID fileId, String name);

    void deleteFile(UUID fileId) throws FileStorageException;

    FileDescriptor putFileIntoStorage(UUID fileId, FileDescriptor fileDescr) throws FileStorageException;
}
