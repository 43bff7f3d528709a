package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.util.Collection;

public interface FileService {

    /**
     * Bean name keeps the "taskman_" prefix; lookups depend on this exact string.
     */
    String NAME = "taskman_FileService";

    String getDefaultDirectory();

    /**
     * Compress file descriptors to existing ZIP file in the file storage.
     * @param fileDescriptors collection with FileDescriptor objects
     */
    String compress(Collection<FileDescriptor> fileDescriptors)
            throws FileStorageException;

    /**
     * Same as compress above but with a caller-chosen archive name.
     */
    String compress(Collection<FileDescriptor> fileDescriptors, String archiveFileName)
            throws FileStorageException;

    /**
     * Replaces characters not allowed in file names in the given name.
     */
    String replaceForbiddenCharacters(String name);

    String compressReport(Collection<ReportOutputDocument> outputDocumentsSet)
            throws FileStorageException;

}
