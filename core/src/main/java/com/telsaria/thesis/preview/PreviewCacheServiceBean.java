/*
 * Reports whether a preview is cached by reading it through PreviewCacheAPI.get, which loads the
 * whole file; a disabled cache or a read error also yields false.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.preview.PreviewCacheService;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_PreviewCacheService")
public class PreviewCacheServiceBean implements PreviewCacheService {

    @Inject
    protected PreviewCacheAPI previewCacheAPI;

    public boolean exists(FileDescriptor fileDescriptor) {
        return previewCacheAPI.get(fileDescriptor) != null;
    }
}
