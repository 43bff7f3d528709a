/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

/**
 * The frame of a card's attachments: the table "attachmentsTable" over the card's attachments, the
 * card datasource "cardDs", a creator of new attachments of the card, a fast upload field and the
 * copy/paste actions of the attachments buffer.
 */
public class CardAttachmentsFrame extends AbstractFrame {

    protected Table attachmentsTable;
    protected Datasource<Card> cardDs;
    protected AttachmentCreator attachmentCreator;
    protected FileUploadField fastUploadButton;

    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (attachmentsTable == null) {
            attachmentsTable = getComponent("attachmentsTable");
        }
        if (cardDs == null && getDsContext() != null) {
            cardDs = getDsContext().get("cardDs");
        }
        attachmentCreator = createAttachmentCreator();
        initFastUpload();
        initCopyPasteActions(params);
    }

    /** New attachments belong to the card of the card datasource and to the current (substituted) user, made now. */
    protected AttachmentCreator createAttachmentCreator() {
        return new AttachmentCreator.CardAttachmentCreator() {
            @Override
            public Attachment createObject() {
                CardAttachment attachment = getMetadata().create(getAttachmentClass());
                attachment.setCard(getCard());
                attachment.setVersionNum(1);
                attachment.setCreateTs(AppBeans.<TimeSource>get(TimeSource.NAME).currentTimestamp());
                UserSessionSource uss = AppBeans.get(UserSessionSource.NAME);
                if (uss.checkCurrentUserSession()) {
                    attachment.setSubstitutedCreator(uss.getUserSession().getCurrentOrSubstitutedUser());
                }
                return attachment;
            }

            @Override
            public Card getCard() {
                return cardDs == null ? null : cardDs.getItem();
            }
        };
    }

    /** The entity class of the attachments table (card attachments when it has no datasource). */
    @SuppressWarnings("unchecked")
    protected Class<? extends CardAttachment> getAttachmentClass() {
        if (attachmentsTable != null && attachmentsTable.getDatasource() != null) {
            Class<?> javaClass = attachmentsTable.getDatasource().getMetaClass().getJavaClass();
            if (CardAttachment.class.isAssignableFrom(javaClass)) {
                return (Class<? extends CardAttachment>) javaClass;
            }
        }
        return CardAttachment.class;
    }

    protected Metadata getMetadata() {
        return metadata != null ? metadata : AppBeans.get(Metadata.NAME);
    }

    /**
     * The upload field of the frame ("fastUploadButton", else one made and put on the table's
     * buttons panel): an uploaded file goes into the file storage and becomes a new attachment of
     * the default type.
     */
    protected void initFastUpload() {
        if (fastUploadButton == null) {
            fastUploadButton = getComponent("fastUploadButton");
        }
        if (fastUploadButton == null) {
            ComponentsFactory factory = AppBeans.get(ComponentsFactory.NAME);
            fastUploadButton = factory.createComponent(FileUploadField.class);
            if (attachmentsTable != null && attachmentsTable.getButtonsPanel() != null) {
                attachmentsTable.getButtonsPanel().add(fastUploadButton);
            }
        }
        fastUploadButton.addFileUploadSucceedListener(e -> addUploadedFile(fastUploadButton.getFileId(), fastUploadButton.getFileName()));
    }

    @SuppressWarnings("unchecked")
    protected void addUploadedFile(java.util.UUID fileId, String fileName) {
        FileUploadingAPI fileUploading = AppBeans.get(FileUploadingAPI.NAME);
        FileDescriptor fd = fileUploading.getFileDescriptor(fileId, fileName);
        try {
            fileUploading.putFileIntoStorage(fileId, fd);
        } catch (FileStorageException ex) {
            throw new RuntimeException("Unable to put the uploaded file into the file storage", ex);
        }
        DataService dataService = AppBeans.get(DataService.NAME);
        Collection<?> committed = dataService.commit(new CommitContext(fd));
        fd = (FileDescriptor) committed.iterator().next();

        Attachment attachment = attachmentCreator.createObject();
        attachment.setFile(fd);
        attachment.setName(fileName);
        attachment.setAttachType(AttachmentsMultiUploader.loadDefaultAttachType());
        CollectionDatasource ds = attachmentsTable.getDatasource();
        ds.addItem(attachment);
        commitIfCardSaved(ds);
    }

    public FileUploadField getFastUploadButton() {
        return fastUploadButton;
    }

    /** Attachments of a saved card are committed at once; those of a new card go with the card. */
    protected void commitIfCardSaved(CollectionDatasource ds) {
        Card card = cardDs == null ? null : cardDs.getItem();
        if (card != null && !PersistenceHelper.isNew(card)) {
            ds.commit();
            ds.refresh();
        }
    }

    public AttachmentCreator getAttachmentCreator() {
        return attachmentCreator;
    }

    public Table getAttachmentsTable() {
        return attachmentsTable;
    }

    /** The paste action of the attachments buffer, on the "pasteAttach" button when the frame has one. */
    protected void initCopyPasteActions(Map<String, Object> params) {
        AttachmentActionTools tools = AppBeans.get(AttachmentActionTools.NAME);
        Action pasteAction = tools.createPasteAction(attachmentsTable, attachmentCreator, params);
        Button pasteButton = getComponent("pasteAttach");
        if (pasteButton != null) {
            pasteButton.setAction(pasteAction);
        }
        attachmentsTable.addAction(pasteAction);
    }

    /**
     * Makes a copy of each chosen attachment (file, name, comment, type) a new version of the
     * attachment given.
     */
    protected class AddVersionSubordinateAttachHandler implements Window.Lookup.Handler {

        protected Attachment prevVersion;

        public AddVersionSubordinateAttachHandler(Attachment prevVersion) {
            this.prevVersion = prevVersion;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleLookup(Collection items) {
            if (items == null || items.isEmpty()) {
                return;
            }
            AttachmentActionTools tools = AppBeans.get(AttachmentActionTools.NAME);
            CollectionDatasource ds = attachmentsTable.getDatasource();
            for (Object item : items) {
                Attachment source = (Attachment) item;
                Attachment newVersion = attachmentCreator.createObject();
                newVersion.setFile(source.getFile());
                newVersion.setName(source.getName());
                newVersion.setComment(source.getComment());
                newVersion.setAttachType(source.getAttachType());
                ds.addItem(newVersion);
                tools.updateAttachmentVersions(ds, newVersion, prevVersion);
                prevVersion = newVersion;
            }
            commitIfCardSaved(ds);
        }
    }
}
