/*
 * Lets a user upload, preview and remove an image held in one FileDescriptor property of an
 * entity. Call setImageProperty before setItem, because setItem reads that property, and call
 * setItem before any upload, remove, commit or close, because those paths read item. An accepted
 * upload is committed as a FileDescriptor at once and kept in fileDescriptor. The entity property
 * changes only when commit() runs. While fileDescriptor differs from the property value, it is a
 * pending image owned by this frame, and it is deleted when it is replaced, removed or left behind
 * by close().
 */
package com.telsaria.thesis.web.ui.embeddedimage;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.telsaria.thesis.core.app.PhotoTools;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.ui.tools.FileStorageTools;
import com.vaadin.ui.Component;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class EmbeddedImageFrame extends AbstractFrame {

    /**
     * Lower bound on the box width used by setImageSize. A width of 300 gives a box of 370, and a
     * width of 400 gives a box of 410.
     */
    protected static final int MINIMAL_BOX_WIDTH = 370;
    /**
     * Positional format: the first argument becomes the label text and the second becomes its
     * title attribute.
     */
    protected static final String LABEL_TEXT_TEMPLATE = "<label title=\"%2$s\">%1$s</label>";

    @Inject
    protected Button remove;
    @Inject
    protected FileUploadField upload;
    @Inject
    protected Embedded embedded;
    @Inject
    protected BoxLayout box;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSession userSession;
    @Inject
    protected FileStorageTools fileStorageTools;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Security security;
    @Inject
    protected PhotoTools photoTools;

    protected DatasourceImpl parentDs;
    protected Entity item;
    /**
     * The image being shown. It matches the entity's saved value, or it is a pending upload that
     * is committed but not yet assigned.
     */
    protected FileDescriptor fileDescriptor;

    /**
     * Guards init so that repeated calls do not add a second upload listener or reset the remove
     * action.
     */
    protected boolean isInitialized = false;
    /**
     * Set to true by every accepted upload and every removal, and never reset here. It is exposed
     * through isAvatarNew.
     */
    protected boolean avatarIsNew = false;

    protected String imageProperty;

    /**
     * Idempotent setup that returns this frame so callers can chain it.
     */
    public ScreenFragment init() {
        if (!isInitialized) {
            this.isInitialized = true;

            initRemoveAction();
            initUploadField();

            embedded.setType(Embedded.Type.IMAGE);
            embedded.setStyleName(getEmbeddedStyleName());
            embedded.setSource(getDefaultEmbeddedSource());

            upload.setUploadButtonCaption(messages.getMessage(EmbeddedImageFrame.class, "uploadButton.caption"));
        }
        return this;
    }

    protected String getEmbeddedStyleName() {
        return "thesis-sizable-image";
    }

    protected String getDefaultEmbeddedSource() {
        return ControllerUtils.getLocationWithoutParams() + "VAADIN/themes/halo/icons/default-wallpaper.png";
    }

    public void setParentDs(DatasourceImpl parentDs) {
        this.parentDs = parentDs;
    }

    /**
     * Read from configuration each time an upload field is set up, so a changed limit applies to
     * frames set up later.
     */
    protected int getMaxSizeMB() {
        return AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).getMaxEmployeePhotoSizeMb();
    }

    protected void initUploadField() {
        FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
        final int maxImageSizeMB = getMaxSizeMB();
        // The limit in bytes. For example, a limit of 2 MB gives 2 * 1024 * 1024 = 2097152 bytes.
        final long maxImageSize = maxImageSizeMB * 1024 * 1024;

        // The accept filter is set on the underlying Vaadin widget and only narrows the browser's
        // file dialog. The extension is therefore checked again when the upload finishes.
        Component vUpload = WebComponentsHelper.unwrap(upload);
        if (vUpload instanceof CubaFileUpload) {
            ((CubaFileUpload) vUpload).setAccept(FileStorageTools.IMAGE_EXTENSIONS_STR);
        }

        upload.addFileUploadSucceedListener(e -> {
            if (upload.getFileId() == null) {
                return;
            }

            // The text after the last dot, lowercased, so "Photo.JPG" yields "jpg" for the
            // whitelist check.
            String ext = StringUtils.substringAfterLast(e.getFileName(), ".").toLowerCase();
            if (!FileStorageTools.IMAGE_EXTENSIONS.contains(ext)) {
                showNotification(
                        messages.getMessage(EmbeddedImageFrame.class, "uploadMessage.caption"),
                        messages.formatMessage(EmbeddedImageFrame.class, "uploadMessage.description", e.getFileName()),
                        Frame.NotificationType.HUMANIZED);
                try {
                    // A rejected type discards the temporary upload. A storage failure is rethrown
                    // unchecked.
                    fileUploading.deleteFile(upload.getFileId());
                } catch (FileStorageException ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // A subclass hook that may replace or veto the temporary file. A null result
                // abandons the upload without any notice.
                UUID fileId = preSaveFile(upload.getFileId(), upload.getFileName());
                if (fileId != null) {
                    FileDescriptor newDescriptor = fileStorageTools.getFileDescriptor(fileId, upload.getFileName());

                    // The size check runs after the descriptor is built but before it is
                    // committed, so an oversized file is never committed and fileDescriptor
                    // keeps its earlier value.
                    if (newDescriptor.getSize() > maxImageSize) {
                        showNotification(
                                messages.getMessage(EmbeddedImageFrame.class, "uploadMessage.caption"),
                                messages.formatMessage(EmbeddedImageFrame.class, "uploadMessage.largeFile", maxImageSizeMB),
                                Frame.NotificationType.HUMANIZED);
                        try {
                            // The id returned by preSaveFile is deleted, which is not necessarily
                            // the raw upload id.
                            fileUploading.deleteFile(fileId);
                        } catch (FileStorageException ex) {
                            throw new RuntimeException(ex);
                        }
                        return;
                    }

                    // A subclass hook. A rejected image is deleted silently, so the subclass must
                    // tell the user itself.
                    if (!verifyImageSize(fileId)) {
                        try {
                            fileUploading.deleteFile(fileId);
                        } catch (FileStorageException ex) {
                            throw new RuntimeException(ex);
                        }
                        return;
                    }

                    // A previous pending upload is discarded from storage and from the database.
                    // The entity's own saved descriptor is kept, because the entity still points
                    // to it until commit() runs.
                    if (fileDescriptor != null && !fileDescriptor.equals(item.getValueEx(imageProperty))) {
                        fileStorageTools.removeFile(fileDescriptor);
                        removeFile(fileDescriptor);
                    }

                    // The descriptor is committed first so that the file content is stored against
                    // the committed instance the data supplier returns.
                    fileDescriptor = commitFile(newDescriptor);
                    fileStorageTools.saveFile(fileId, fileDescriptor);
                    // Flags the owning datasource so that the enclosing editor treats the new
                    // image as an unsaved change.
                    if (parentDs != null)
                        parentDs.setModified(true);
                    refreshEmbedded(fileDescriptor);

                    avatarIsNew = true;
                }
            }
        });
    }

    protected boolean verifyImageSize(UUID fileId) {
        return true;
    }

    protected UUID preSaveFile(UUID fileId, String fileName) {
        return fileId;
    }

    public boolean isAvatarNew() {
        return avatarIsNew;
    }

    /**
     * Configures the remove button as a captionless link whose action drops the shown image.
     */
    protected void initRemoveAction() {
        remove.setStyleName("link");
        remove.setDescription(messages.getMessage(EmbeddedImageFrame.class, "removeDescr"));
        remove.setAction(new AbstractAction("remove") {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // The same rule as for upload applies: only a pending image is deleted, and the
                // saved one waits for commit().
                if (fileDescriptor != null && !fileDescriptor.equals(item.getValueEx(imageProperty))) {
                    fileStorageTools.removeFile(fileDescriptor);
                    removeFile(fileDescriptor);
                }

                // Clearing fileDescriptor is what makes a later commit() null the entity property.
                fileDescriptor = null;
                refreshEmbedded(null);
                postRemove();

                avatarIsNew = true;
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
    }

    protected void postRemove() {
        if (parentDs != null) {
            parentDs.setModified(true);
        }
    }

    /**
     * Loads the saved descriptor from imageProperty, so that property must already be set. The
     * upload field is then enabled according to entity permissions.
     */
    public void setItem(Entity item) {
        this.item = item;
        this.fileDescriptor = item.getValueEx(imageProperty);
        refreshEmbedded(fileDescriptor);
        upload.setEnabled(getEnabled());
    }

    public void setImageProperty(String imageProperty) {
        this.imageProperty = imageProperty;
    }

    /**
     * A null item is allowed. Otherwise UPDATE permission suffices, and CREATE suffices only while
     * the item is still new. For example, a new item with CREATE only returns true, and a
     * persisted item with CREATE only returns false.
     */
    protected boolean getEnabled() {
        boolean permitted = true;
        if (item != null) {
            boolean permittedCreateItem = security.isEntityOpPermitted(metadata.getSession().getClass(item.getClass()), EntityOp.CREATE);
            boolean permittedUpdateItem = security.isEntityOpPermitted(metadata.getSession().getClass(item.getClass()), EntityOp.UPDATE);
            boolean justCreated = false;
            if (PersistenceHelper.isNew(item)) {
                justCreated = true;
            }
            permitted = (permittedCreateItem && justCreated) || permittedUpdateItem;
        }
        return permitted;
    }

    /**
     * A null file shows the placeholder and disables removal. Otherwise the bytes are loaded and
     * shown. Any failure shows a notice and falls back to the null branch, which cannot recurse
     * again.
     */
    protected void refreshEmbedded(FileDescriptor file) {
        if (file == null) {
            embedded.setSource(getDefaultEmbeddedSource());
            embedded.setType(Embedded.Type.IMAGE);

            remove.setEnabled(false);
        } else {
            try {
                byte[] picture = fileStorageService.loadFile(file);

                // The resource name is built as id plus extension, so each stored file gets its
                // own name.
                embedded.setSource(file.getId() + "." + file.getExtension(), new ByteArrayInputStream(picture));
                embedded.setVisible(true);

                remove.setEnabled(getEnabled());
            } catch (Exception e) {
                showNotification(
                        messages.formatMessage(getMessagesPack(), "fileNotFound", file.getName()),
                        null,
                        Frame.NotificationType.HUMANIZED);
                refreshEmbedded(null);
            }
        }
    }

    /**
     * Commits the single descriptor and returns the instance from the committed set, which
     * contains only that entity.
     */
    protected FileDescriptor commitFile(FileDescriptor file) {
        CommitContext ctx = new CommitContext(Collections.singletonList(file));
        Set committed = getDsContext().getDataSupplier().commit(ctx);
        return (FileDescriptor) committed.iterator().next();
    }

    /**
     * Deletes the descriptor record through a commit that has nothing to save and one entity to
     * remove.
     */
    protected void removeFile(FileDescriptor file) {
        CommitContext ctx = new CommitContext(Collections.emptySet(), Collections.singletonList(file));
        getDsContext().getDataSupplier().commit(ctx);
    }

    /**
     * Handles three cases. No image clears the property and deletes the old file. A different
     * image replaces the old one. An unchanged image does nothing. Every case returns true.
     */
    public boolean commit() {
        if (fileDescriptor == null) {
            if (item != null) {
                cleanImagesProperty();
            }
        } else if (!fileDescriptor.equals(item.getValueEx(imageProperty))) {
            return commitNewImage();

        }
        return true;
    }

    /**
     * Deletes the previously saved image before assigning the pending descriptor to the property.
     */
    protected boolean commitNewImage() {
        cleanImagesProperty();
        item.setValueEx(imageProperty, fileDescriptor);
        return true;
    }

    /**
     * Stored content is deleted first. The descriptor record is deleted only after the property no
     * longer points at it.
     */
    protected void cleanImagesProperty() {
        FileDescriptor oldImageProperty = item.getValueEx(imageProperty);
        if (oldImageProperty != null) {
            fileStorageTools.removeFile(oldImageProperty);
        }
        item.setValueEx(imageProperty, null);
        if (oldImageProperty != null) {
            removeFile(oldImageProperty);
        }
    }


    /**
     * Discards a pending upload that was never assigned to the entity. The saved image is left
     * untouched.
     */
    public void close() {

        if (fileDescriptor != null && !fileDescriptor.equals(item.getValueEx(imageProperty))) {
            fileStorageTools.removeFile(fileDescriptor);
            removeFile(fileDescriptor);
        }
    }

    /**
     * Deletes the shown image even when the entity still references it. The entity property is not
     * cleared.
     */
    public void removeAvatar() {
        if (fileDescriptor != null) {
            fileStorageTools.removeFile(fileDescriptor);
            removeFile(fileDescriptor);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * The box is 10 pixels wider than the image, but never narrower than MINIMAL_BOX_WIDTH.
     */
    public void setImageSize(int width, int height) {
        if (MINIMAL_BOX_WIDTH > width) {
            box.setWidth(String.valueOf(MINIMAL_BOX_WIDTH));
        } else {
            box.setWidth(String.valueOf(width + 10));
        }
        embedded.setWidth(String.valueOf(width));
        embedded.setHeight(String.valueOf(height));
    }

}
