/*
 * Declares image operations on stored photo files: cropping to a square, and creating scaled
 * avatar copies for regular and mobile display.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;

import java.util.UUID;

public interface PhotoTools {
    String NAME = "thesis_PhotoTools";

    UUID cropImage(UUID photoFileId, String photoName);

    void cropImage(FileDescriptor fileDescriptor);
    
    FileDescriptor createAvatar(FileDescriptor photoFileDescriptor);

    FileDescriptor createMobileAvatar(FileDescriptor photoFileDescriptor);

}
