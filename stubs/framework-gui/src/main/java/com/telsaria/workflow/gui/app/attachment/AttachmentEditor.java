/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.attachment;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The editor of an attachment: a file is uploaded into temporary storage and shown by name; on
 * commit it is put into the file storage, its descriptor is committed and the attachment refers to
 * it. A new version names its previous version in the "prevVersion" parameter.
 */
public class AttachmentEditor extends AbstractEditor<Attachment> {

    @Named("frame.fileName")
    protected TextField fileNameText;
    @Named("frame.name")
    protected TextField nameText;
    @Named("frame.uploadField")
    protected FileUploadField uploadField;
    @Inject
    protected Datasource<Attachment> attachmentDs;
    @Inject
    protected Datasource<FileDescriptor> fileDs;
    @Inject
    protected FileUploadingAPI fileUploading;

    protected Attachment prevVersion;
    /** Whether a file was uploaded whose descriptor is not committed yet. */
    protected boolean needSave;
    protected UUID uploadedFileId;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        prevVersion = params == null ? null : (Attachment) params.get("prevVersion");
        if (uploadField != null) {
            uploadField.addFileUploadSucceedListener(e -> {
                uploadedFileId = uploadField.getFileId();
                FileDescriptor file = fileUploading.getFileDescriptor(uploadedFileId, uploadField.getFileName());
                getItem().setFile(file);
                if (fileDs != null) {
                    fileDs.setItem(file);
                }
                fileNameText.setValue(file.getName());
                if (nameText.getValue() == null) {
                    nameText.setValue(file.getName());
                }
                needSave = true;
            });
        }
    }

    @Override
    public void commitAndClose() {
        if (!validateAll()) {
            return;
        }
        if (uploadedFileId != null && getItem().getFile() != null) {
            try {
                fileUploading.putFileIntoStorage(uploadedFileId, getItem().getFile());
            } catch (FileStorageException e) {
                throw new RuntimeException("Unable to put the uploaded file into the file storage", e);
            }
            uploadedFileId = null;
        }
        internalCommitAndClose(getItem());
    }

    /** Commits the uploaded file's descriptor, then the attachment, and closes. */
    protected void internalCommitAndClose(Attachment attachment) {
        if (needSave && attachment.getFile() != null) {
            Set<Entity> committed = getDsContext().getDataSupplier().commit(new CommitContext(attachment.getFile()));
            attachment.setFile((FileDescriptor) committed.iterator().next());
            // the file's datasource holds the stored descriptor, with nothing left to commit
            if (fileDs instanceof com.telsaria.cuba.gui.data.impl.DatasourceImplementation) {
                ((com.telsaria.cuba.gui.data.impl.DatasourceImplementation<?>) fileDs).committed(committed);
            }
            needSave = false;
        }
        super.commitAndClose();
    }
}
