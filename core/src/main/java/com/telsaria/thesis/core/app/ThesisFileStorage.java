/*
 * File storage that, after each saved stream, finds the stored file and writes custom properties
 * into it. When preview caching is on and the extension is supported, it also queues a preview
 * conversion on a pool of three worker threads. getFile searches the storage roots in order and
 * returns the first existing copy. The pool is created per instance and stopped when the bean is
 * destroyed.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.filestorage.FileStorage;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.preview.PreviewCacheAPI;
import com.telsaria.thesis.preview.PreviewConversionTask;
import com.telsaria.thesis.preview.PreviewManager;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThesisFileStorage extends FileStorage {

    private final Logger log = LoggerFactory.getLogger(ThesisFileStorage.class);

    @Inject
    protected ThesisFilePropertyAPI filePropertyAPI;

    @Inject
    protected PreviewManager previewManager;

    @Inject
    protected PreviewCacheAPI previewCache;

    protected ExecutorService previewExecutor;

    public ThesisFileStorage() {
        previewExecutor = Executors.newFixedThreadPool(3);
    }

    public File getFile(FileDescriptor fileDescr) throws FileStorageException {
        // Descriptors missing an extension or a creation date are rejected with
        // IllegalArgumentException before any path is built.
        checkFileDescriptor(fileDescr);

        File[] roots = getStorageRoots();
        if (roots.length == 0) {
            log.error("No storage directories available");
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, fileDescr.getId().toString());
        }
        File file = null;
        // Roots are tried in order, and the loop stops at the first one that holds the file. Each
        // miss is logged at error level even when a later root has the file.
        for (File root : roots) {
            File dir = getStorageDir(root, fileDescr);

            file = new File(dir, getFileName(fileDescr));
            if (!file.exists()) {
                log.error("File " + file + " not found");
            } else {
                break;
            }
        }
        // file is never null here because there is at least one root, so when no root has the file
        // the last path is checked again and an exception is thrown.
        if (file != null && file.exists()) {
            return file;
        } else {
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, fileDescr.getId().toString());
        }
    }

    @Override
    public long saveStream(FileDescriptor fileDescr, InputStream inputStream) throws FileStorageException {
        long result = super.saveStream(fileDescr, inputStream);
        // getFile must find the file just written, or FileStorageException is thrown after the
        // stream is already stored. Property errors are only logged by the property bean, so they
        // do not fail the save.
        filePropertyAPI.addPropertyToFile(getFile(fileDescr), "", "", fileDescr.getExtension());
        saveToCache(fileDescr);
        return result;
    }

    private void saveToCache(FileDescriptor src) {
        if (previewCache.isEnabled() && previewManager.support(src.getExtension())) {
            // Conversion is asynchronous, so saveStream returns before the preview exists. At most
            // three conversions run at once, and further tasks wait in the pool's queue.
            previewExecutor.execute(new PreviewConversionTask(src));
        }
    }

    protected void checkFileDescriptor(FileDescriptor fileDescr) {
        if (fileDescr == null || StringUtils.isBlank(fileDescr.getExtension())
                || fileDescr.getCreateDate() == null) {
            throw new IllegalArgumentException("A FileDescriptor instance with populated 'extension' and " +
                    "'createDate' attributes must be provided");
        }
    }

    @PreDestroy
    public void beforeDestroy() {
        // shutdownNow interrupts running conversions and drops queued ones, so previews still
        // pending at shutdown are not produced.
        previewExecutor.shutdownNow();
    }
}
