/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.widgets.CubaFileUpload;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The multi-file upload (XML "multiUpload") over the Vaadin upload: each file is received into a temporary file of
 * the file uploading service and kept in the uploads map; the queue completes with each upload.
 */
public class WebFileMultiUploadField extends WebAbstractComponent<CubaFileUpload> implements FileMultiUploadField {

    protected final Map<UUID, String> uploads = new LinkedHashMap<>();
    protected final List<Consumer<QueueUploadCompleteEvent>> queueCompleteListeners = new ArrayList<>();
    protected final List<Consumer<FileUploadErrorEvent>> errorListeners = new ArrayList<>();
    protected DropZone dropZone;
    protected String dropZonePrompt;

    public WebFileMultiUploadField() {
        component = new CubaFileUpload();
        component.setReceiver((name, mimeType) -> {
            FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
            try {
                UUID fileId = fileUploading.createEmptyFile();
                uploads.put(fileId, name);
                return new FileOutputStream(fileUploading.getFile(fileId));
            } catch (FileStorageException | IOException e) {
                throw new IllegalStateException("Unable to receive the uploaded file " + name, e);
            }
        });
        component.addSucceededListener(event -> {
            QueueUploadCompleteEvent complete = new QueueUploadCompleteEvent(this);
            queueCompleteListeners.forEach(l -> l.accept(complete));
        });
        component.addFailedListener(event -> {
            FileUploadErrorEvent error = new FileUploadErrorEvent(this, event.getFilename(), event.getReason());
            errorListeners.forEach(l -> l.accept(error));
        });
    }

    @Override
    public Map<UUID, String> getUploadsMap() {
        return new LinkedHashMap<>(uploads);
    }

    @Override
    public void clearUploads() {
        uploads.clear();
    }

    @Override
    public void addQueueUploadCompleteListener(Consumer<QueueUploadCompleteEvent> listener) {
        queueCompleteListeners.add(listener);
    }

    @Override
    public void addFileUploadErrorListener(Consumer<FileUploadErrorEvent> listener) {
        errorListeners.add(listener);
    }

    @Override
    public String getAccept() {
        return component.getAccept();
    }

    @Override
    public void setAccept(String accept) {
        component.setAccept(accept);
    }

    @Override
    public void setDropZone(DropZone dropZone) {
        // In this stub the drop zone is only stored and never passed to the upload widget, so
        // dropping files on it uploads nothing; the framework's field registers the zone with the
        // widget so that files dropped there are uploaded.
        this.dropZone = dropZone;
    }

    @Override
    public String getDropZonePrompt() {
        return dropZonePrompt;
    }

    @Override
    public void setDropZonePrompt(String dropZonePrompt) {
        this.dropZonePrompt = dropZonePrompt;
    }

    @Override
    public void focus() {
        component.focus();
    }

    @Override
    public int getTabIndex() {
        return component.getTabIndex();
    }

    @Override
    public void setTabIndex(int tabIndex) {
        component.setTabIndex(tabIndex);
    }

    @Override
    public void setUploadButtonCaption(String caption) {
        component.setButtonCaption(caption);
    }
}
