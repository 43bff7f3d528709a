/*
 * Service contract, looked up by NAME, for adding a named property value to a file given either as
 * a FileDescriptor or as a File with a file name.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;

import java.io.File;

public interface ThesisFileStorageService {

    String NAME = "thesis_FileStorageService";

    void addPropertyToFile(FileDescriptor fd, String propertyName, String propertyValue);

    void addPropertyToFile(File file, String propertyName, String propertyValue, String fileName);
}
