/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;

/**
 * The window ("wf$AttachUploader") that uploads several files at once: each uploaded file becomes
 * a new attachment (made by the "creator" parameter, typed by the type chosen or the default type)
 * in its list (the window's own, which a refresh keeps); OK puts the files into the file storage, commits their
 * descriptors and closes with the attachments in {@link #getAttachments()}.
 */
public class AttachmentsMultiUploader extends AbstractEditor {

    @Inject
    protected CollectionDatasource.Sortable<Attachment, UUID> attachDs;
    @Inject
    protected CollectionDatasource<FileDescriptor, UUID> filesDs;
    @Inject
    protected Table uploadsTable;
    @Named("attachTypeCombo")
    protected LookupField<AttachmentType> attachTypeCombo;
    @Named("okBtn")
    protected Button okBtn;
    @Named("delBtn")
    protected Button delBtn;

    protected AttachmentCreator creator;
    protected AttachmentType defaultAttachType;
    protected boolean needSave;
    protected final Map<FileDescriptor, UUID> descriptors = new HashMap<>();
    protected final List<Attachment> attachments = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        creator = (AttachmentCreator) params.get("creator");
        defaultAttachType = loadDefaultAttachType();
        ((CollectionDatasource.SupportsRefreshMode) attachDs).setRefreshMode(CollectionDatasource.RefreshMode.NEVER);
        FileMultiUploadField multiUpload = getComponent("multiUpload");
        if (multiUpload != null) {
            multiUpload.addQueueUploadCompleteListener(e -> {
                addUploads(multiUpload.getUploadsMap());
                multiUpload.clearUploads();
            });
        }
        if (okBtn != null) {
            okBtn.setEnabled(false);
        }
        if (delBtn != null) {
            delBtn.setEnabled(false);
            delBtn.setAction(new AbstractAction("delete") {
                @Override
                public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                    removeSelected();
                }
            });
        }
    }

    /** The attachment type marked default, if any (also the type of a file the attachments frames upload). */
    public static AttachmentType loadDefaultAttachType() {
        DataService dataService = AppBeans.get(DataService.NAME);
        com.telsaria.cuba.core.global.LoadContext<AttachmentType> ctx =
                new com.telsaria.cuba.core.global.LoadContext<>(AttachmentType.class);
        ctx.setQueryString("select t from wf$AttachmentType t where t.isDefault = true");
        List<AttachmentType> types = dataService.loadList(ctx);
        return types.isEmpty() ? null : types.get(0);
    }

    /** Each uploaded temporary file (id → name) becomes a file descriptor and a new attachment. */
    protected void addUploads(Map<UUID, String> uploads) {
        FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
        for (Map.Entry<UUID, String> upload : uploads.entrySet()) {
            FileDescriptor fd = fileUploading.getFileDescriptor(upload.getKey(), upload.getValue());
            filesDs.addItem(fd);
            Attachment attachment = creator.createObject();
            attachment.setName(StringUtils.substringBeforeLast(fd.getName(), "."));
            attachment.setFile(fd);
            AttachmentType type = attachTypeCombo == null ? null : attachTypeCombo.getValue();
            attachment.setAttachType(type != null ? type : defaultAttachType);
            descriptors.put(fd, upload.getKey());
            attachDs.includeItem(attachment);
        }
        if (!uploads.isEmpty()) {
            needSave = true;
            if (okBtn != null) {
                okBtn.setEnabled(true);
            }
            if (delBtn != null) {
                delBtn.setEnabled(true);
            }
        }
    }

    /** Drops the selected attachments and their uploaded temporary files. */
    @SuppressWarnings("unchecked")
    protected void removeSelected() {
        FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
        Set<Attachment> selected = uploadsTable.getSelected();
        for (Attachment attachment : new ArrayList<>(selected)) {
            FileDescriptor fd = attachment.getFile();
            UUID fileId = fd == null ? null : descriptors.remove(fd);
            if (fileId != null) {
                try {
                    fileUploading.deleteFile(fileId);
                } catch (FileStorageException e) {
                    throw new RuntimeException("Unable to delete the uploaded file", e);
                }
                filesDs.excludeItem(fd);
            }
            attachDs.excludeItem(attachment);
        }
        boolean any = !attachDs.getItems().isEmpty();
        if (okBtn != null) {
            okBtn.setEnabled(any);
        }
        if (delBtn != null) {
            delBtn.setEnabled(any);
        }
    }

    /** Validates the given fields; the first failure is shown and stops. */
    protected boolean validate(List fields) {
        for (Object field : fields) {
            if (field instanceof Validatable) {
                try {
                    ((Validatable) field).validate();
                } catch (ValidationException e) {
                    showNotification(e.getMessage(), NotificationType.TRAY);
                    return false;
                }
            }
        }
        return true;
    }

    /** The uploaded files go into the file storage, their descriptors are committed and the attachments handed out. */
    @Override
    public void commitAndClose() {
        FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
        DataService dataService = AppBeans.get(DataService.NAME);
        attachments.clear();
        for (Attachment attachment : new ArrayList<>(attachDs.getItems())) {
            FileDescriptor fd = attachment.getFile();
            UUID fileId = fd == null ? null : descriptors.get(fd);
            if (fileId != null) {
                try {
                    fileUploading.putFileIntoStorage(fileId, fd);
                } catch (FileStorageException e) {
                    throw new RuntimeException("Unable to put the uploaded file into the file storage", e);
                }
                Set<Entity> committed = dataService.commit(new CommitContext(fd));
                attachment.setFile((FileDescriptor) committed.iterator().next());
            }
            attachments.add(attachment);
        }
        needSave = false;
        close(COMMIT_ACTION_ID, true);
    }

    /** The attachments made from the uploaded files (after OK). */
    public List<Attachment> getAttachments() {
        return attachments;
    }
}
