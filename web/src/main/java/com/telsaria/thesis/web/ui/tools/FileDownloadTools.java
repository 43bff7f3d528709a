/*
 * Builds the download and upload controls for attachment files in table screens. The download
 * button tracks the table's selection: on each item change of the table's datasource,
 * attachmentChanged collects the selected attachments' files and passes them to the button with an
 * archive name cleaned by removeIllegalCharacters. initGeneratedColumn turns a file property into
 * a per-row download link. createFastUploadButton chains four steps: upload field, new attachment,
 * editor screen, and, on commit, file storage and the datasource. The static methods look up their
 * beans through AppBeans, while addFlashDownloadInAttachmentsTable needs a bean instance because
 * it uses the injected messages.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.web.actions.ZipNameHandler;
import com.telsaria.thesis.web.gui.components.flashdownload.WebThesisFlashDownload;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Downloading the files of attachments: a download button over a table of attachments, a column
 * of file links.
 */
@org.springframework.stereotype.Component(FileDownloadTools.NAME)
public class FileDownloadTools {
    /**
     * Bean name under which the component is registered and looked up.
     */
    public static final String NAME = "thesis_FileDownloadTools";

    /** Characters a file name may not contain; each is replaced by "_". */
    protected static final List<String> ILLEGAL_FILE_NAME_CHARACTERS =
            java.util.Arrays.asList("/", "\\", ":", "*", "?", "<", ">", "|", "%", "\"");

    /**
     * Used only for the download button caption, so that method must be called on a
     * container-managed instance.
     */
    @Inject
    protected Messages messages;

    /**
     * Replaces each listed character in turn, so "a:b?.zip" becomes "a_b_.zip"; str must not be
     * null because replace is called on it.
     */
    public static String removeIllegalCharacters(String str) {
        for (String illegal : ILLEGAL_FILE_NAME_CHARACTERS) {
            str = str.replace(illegal, "_");
        }
        return str;
    }

    /** Shows the file of the given property of each row as a link that downloads it. */
    @SuppressWarnings("unchecked")
    public static void initGeneratedColumn(Table table, String fileProperty) {
        // The lookup is static through AppBeans because this method has no injected fields
        // available.
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        table.addGeneratedColumn(fileProperty, entity -> {
            FileDescriptor file = entity.getValue(fileProperty);
            // Rows without a file get an empty cell instead of a link.
            if (file == null) {
                return null;
            }
            LinkButton link = uiComponents.create(LinkButton.NAME);
            link.setAction(new AbstractAction("download") {
                @Override
                public void actionPerform(Component component) {
                    // The export display is created at click time and given the row's file
                    // captured when the cell was generated.
                    AppConfig.createExportDisplay().show(file);
                }
            });
            link.setCaption(file.getName());
            return link;
        });
    }

    /** Puts the files of the attachments on the download button, archived under the handler's name. */
    public void attachmentChanged(WebThesisFlashDownload flashDownload, Set<Attachment> attachments,
                                  ZipNameHandler nameHandler) {
        // Attachments without a file are skipped, so an empty selection or file-less rows give an
        // empty collection.
        Collection<FileDescriptor> files = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (attachment.getFile() != null) {
                files.add(attachment.getFile());
            }
        }
        // The archive name from the handler is cleaned before use, since a card or attachment name
        // may contain characters that are illegal in file names.
        flashDownload.setFiles(files, removeIllegalCharacters(nameHandler.getZipName()));
    }

    /**
     * Adds a download button to the table's buttons panel; it downloads the files of the selected
     * attachments (several as an archive named after the first one's card).
     */
    @SuppressWarnings("unchecked")
    public WebThesisFlashDownload addFlashDownloadInAttachmentsTable(Table attachmentsTable) {
        WebThesisFlashDownload flashDownload = new WebThesisFlashDownload();
        flashDownload.setCaption(messages.getMessage(FileDownloadTools.class, "download"));
        // Without a buttons panel the button is still created and wired, but it is not placed on
        // screen.
        if (attachmentsTable.getButtonsPanel() != null) {
            attachmentsTable.getButtonsPanel().add(flashDownload);
        }
        attachmentsTable.getDatasource().addItemChangeListener(e -> {
            Set<Attachment> selected = attachmentsTable.getSelected();
            // Only one selected row is used for the name; with an empty selection first is null
            // and the supplier yields null.
            Attachment first = selected.isEmpty() ? null : selected.iterator().next();
            // For a card attachment the archive is named after its card, otherwise after the
            // attachment itself.
            attachmentChanged(flashDownload, selected, new ZipNameHandler(() -> first instanceof CardAttachment ? ((CardAttachment) first).getCard() : first));
        });
        return flashDownload;
    }

    /**
     * A field that uploads one file: the file becomes a new attachment (made by the creator, named
     * after the file, of the default type) that is opened in the upload screen; once committed there
     * the file goes into the file storage and the attachment into the datasource (committed at once
     * for a saved card).
     */
    @SuppressWarnings("unchecked")
    public com.telsaria.cuba.gui.components.FileUploadField createFastUploadButton(
            com.telsaria.cuba.gui.components.Frame frame, com.telsaria.cuba.gui.data.CollectionDatasource attachmentDatasource,
            com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator creator, String uploadScreenId,
            com.telsaria.cuba.gui.WindowManager.OpenType openType) {
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        com.telsaria.cuba.gui.components.FileUploadField uploadField = uiComponents.create(com.telsaria.cuba.gui.components.FileUploadField.class);
        uploadField.addFileUploadSucceedListener(e -> {
            com.telsaria.cuba.gui.upload.FileUploadingAPI fileUploading = AppBeans.get(com.telsaria.cuba.gui.upload.FileUploadingAPI.NAME);
            // The upload field's file id names a temporary file that is either deleted or moved
            // into storage when the editor closes.
            java.util.UUID fileId = uploadField.getFileId();
            FileDescriptor fd = fileUploading.getFileDescriptor(fileId, uploadField.getFileName());
            // The creator decides the attachment's concrete type and owner; the name comes from
            // the uploaded file.
            Attachment attachment = creator.createObject();
            attachment.setFile(fd);
            attachment.setName(fd.getName());
            attachment.setAttachType(com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader.loadDefaultAttachType());
            java.util.Map<String, Object> params = new java.util.HashMap<>();
            params.put("creator", creator);
            // Passing the creator lets the upload screen make further attachments the same way,
            // and the datasource becomes the editor's parent.
            com.telsaria.cuba.gui.components.Window.Editor editor =
                    frame.openEditor(uploadScreenId, attachment, openType, params, attachmentDatasource);
            editor.addCloseListener(actionId -> {
                // Any close other than commit deletes the temporary file, and a storage failure is
                // rethrown unchecked.
                if (!com.telsaria.cuba.gui.components.Window.COMMIT_ACTION_ID.equals(actionId)) {
                    try {
                        fileUploading.deleteFile(fileId);
                    } catch (com.telsaria.cuba.core.global.FileStorageException ex) {
                        throw new RuntimeException("Unable to delete the uploaded file", ex);
                    }
                    return;
                }
                Attachment committed = (Attachment) editor.getItem();
                try {
                    // The file is put into storage only after commit, so a cancelled upload never
                    // reaches it.
                    fileUploading.putFileIntoStorage(fileId, fd);
                } catch (com.telsaria.cuba.core.global.FileStorageException ex) {
                    throw new RuntimeException("Unable to put the uploaded file into the file storage", ex);
                }
                com.telsaria.cuba.core.app.DataService dataService = AppBeans.get(com.telsaria.cuba.core.app.DataService.NAME);
                // The commit context holds only fd, so the single committed instance replaces the
                // uncommitted descriptor on the attachment.
                committed.setFile((FileDescriptor) dataService.commit(new com.telsaria.cuba.core.global.CommitContext(fd)).iterator().next());
                // The id check keeps the attachment from being added twice to the datasource.
                if (!attachmentDatasource.containsItem(committed.getId())) {
                    attachmentDatasource.addItem(committed);
                }
                // An immediate commit happens only for a card creator whose card exists and is
                // already saved, and only when the datasource is not a property datasource;
                // otherwise the datasource is left uncommitted here.
                if (creator instanceof com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator.CardAttachmentCreator
                        && ((com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator.CardAttachmentCreator) creator).getCard() != null
                        && !com.telsaria.cuba.core.global.PersistenceHelper.isNew(
                                ((com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator.CardAttachmentCreator) creator).getCard())
                        && !(attachmentDatasource instanceof com.telsaria.cuba.gui.data.PropertyDatasource)) {
                    attachmentDatasource.commit();
                }
            });
        });
        return uploadField;
    }
}
