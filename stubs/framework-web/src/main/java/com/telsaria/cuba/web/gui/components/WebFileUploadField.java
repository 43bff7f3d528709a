/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.widgets.CubaFileUpload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * An upload field over the Vaadin upload: the file is received into a temporary file of the file uploading
 * service; its descriptor (name, extension, size) becomes the value.
 */
public class WebFileUploadField extends WebAbstractField<CubaFileUpload, FileDescriptor> implements FileUploadField {

    protected UUID fileId;
    protected String fileName;
    protected long fileSizeLimit;
    protected DropZone dropZone;
    protected String dropZonePrompt;
    protected final List<Consumer<FileUploadSucceedEvent>> succeedListeners = new ArrayList<>();
    protected final List<Consumer<FileUploadStartEvent>> startListeners = new ArrayList<>();
    protected final List<Consumer<FileUploadErrorEvent>> errorListeners = new ArrayList<>();

    public WebFileUploadField() {
        component = createComponent();
        component.setReceiver((name, mimeType) -> receive(name));
        component.addStartedListener(event -> {
            if (fileSizeLimit > 0 && event.getContentLength() > fileSizeLimit) {
                component.interruptUpload();
                return;
            }
            FileUploadStartEvent startEvent = new FileUploadStartEvent(this, event.getFilename());
            startListeners.forEach(l -> l.accept(startEvent));
        });
        component.addSucceededListener(event -> {
            FileDescriptor descriptor = getFileDescriptor();
            setValueFromPresentation(descriptor);
            FileUploadSucceedEvent succeedEvent = new FileUploadSucceedEvent(this, event.getFilename());
            succeedListeners.forEach(l -> l.accept(succeedEvent));
        });
        component.addFailedListener(event -> {
            FileUploadErrorEvent errorEvent = new FileUploadErrorEvent(this, event.getFilename(), event.getReason());
            errorListeners.forEach(l -> l.accept(errorEvent));
        });
    }

    protected CubaFileUpload createComponent() {
        return new CubaFileUpload();
    }

    protected FileUploadingAPI fileUploading() {
        return AppBeans.get(FileUploadingAPI.NAME);
    }

    /** Opens the temporary file the upload is written to. */
    protected OutputStream receive(String name) {
        try {
            fileId = fileUploading().createEmptyFile();
            fileName = name;
            return new FileOutputStream(fileUploading().getFile(fileId));
        } catch (FileStorageException | IOException e) {
            throw new IllegalStateException("Unable to receive the uploaded file " + name, e);
        }
    }

    @Override
    protected void setValueToPresentation(FileDescriptor value) {
        fileName = value == null ? null : value.getName();
    }

    @Override
    public UUID getFileId() {
        return fileId;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        return fileId == null ? null : fileUploading().getFileDescriptor(fileId, fileName);
    }

    @Override
    public byte[] getBytes() {
        File file = fileId == null ? null : fileUploading().getFile(fileId);
        try {
            return file == null ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getFileContent() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    @Override
    public void addFileUploadSucceedListener(Consumer<FileUploadSucceedEvent> listener) {
        succeedListeners.add(listener);
    }

    @Override
    public void addFileUploadStartListener(Consumer<FileUploadStartEvent> listener) {
        startListeners.add(listener);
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
        // The zone is only stored in this stub, so files dropped on it start no upload and no
        // prompt is shown over it, unlike the framework's upload field, which accepts files
        // dropped onto the given zone and shows its prompt there.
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
    public void setUploadButtonCaption(String caption) {
        component.setButtonCaption(caption);
    }
}
