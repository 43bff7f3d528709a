/*
 * Converts one file to PDF on whatever thread runs the task and stores the result in the preview
 * cache.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.preview.FilePreviewException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreviewConversionTask implements Runnable {

    private Log log = LogFactory.getLog(PreviewConversionTask.class);

    private FileDescriptor fileDescriptor;

    public PreviewConversionTask(FileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    @Override
    public void run() {
        // The beans are looked up when the task runs, because the task is created with its
        // constructor and receives no injection.
        PreviewManager previewManager = (PreviewManager) AppBeans.get(PreviewManager.NAME);
        PreviewCacheAPI previewCache = (PreviewCacheAPI) AppBeans.get(PreviewCacheAPI.NAME);

        try {
            log.info("Start conversion task. File '" + fileDescriptor.getId() + "'");
            byte[] data = previewManager.toPdf(fileDescriptor);
            // If the cache is disabled, put does nothing and the converted bytes are dropped.
            previewCache.put(fileDescriptor, data);
        } catch (FilePreviewException e) {
            log.error("Conversion task failed by reason: " + ExceptionUtils.getFullStackTrace(e));
        }
    }
}
