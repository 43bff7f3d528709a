/*
 * Static methods that forward each call to the FileStorageTools bean, looked up through AppBeans
 * on every call. Building file URLs and descriptors, saving files and removing files all behave
 * exactly as that bean does.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.web.ui.tools.FileStorageTools;

import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * This utility class has been deprecated. Use {@link FileStorageTools} instead.
 */
@Deprecated
public class FileStorageHelper {

    /**
     * Holds a reference to the tool's image extension list, not a copy. Assigning a new list to
     * this non-final field leaves the tool's constant unchanged.
     */
    public static List<String> AVAILABLEXTENSIONS = FileStorageTools.IMAGE_EXTENSIONS;

    public static URL getFileDescriptorUrl(FileDescriptor file) {
        return AppBeans.get(FileStorageTools.class).getFileDescriptorUrl(file);
    }

    public static FileDescriptor getFileDescriptor(UUID fileId, String fileName) {
        return AppBeans.get(FileStorageTools.class).getFileDescriptor(fileId, fileName);
    }

    public static void saveFile(UUID fileId, FileDescriptor file) {
        AppBeans.get(FileStorageTools.class).saveFile(fileId, file);
    }

    public static void removeFile(FileDescriptor file) {
        AppBeans.get(FileStorageTools.class).removeFile(file);
    }
}
