/*
 * Declares a check of whether a file's preview is already cached.
 */
package com.telsaria.thesis.core.app.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;

public interface PreviewCacheService {
    String NAME = "thesis_PreviewCacheService";

    boolean exists(FileDescriptor file);
}
