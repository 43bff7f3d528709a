/*
 * Builds the attachments panel of a task card: a table over attachmentsDs with copy, paste,
 * upload, scan, load, edit and remove actions, plus generated columns for size, recognized file
 * and creator name. The card comes from cardDs, which callers set through setCardDs before any
 * action runs, because the shared creator, the create action's initial values and the commit
 * checks all read cardDs.getItem() at the moment they fire. After init, callers fill the table
 * with initAttachments and switch editing with setEditable. Whether a new or edited attachment is
 * committed at once depends on whether the card is already saved; otherwise it waits for the
 * enclosing card commit.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.web.actions.ThesisRemoveAttachmentAction;
import com.telsaria.thesis.web.ui.taskpattern.TaskPatternEditor;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.thesis.web.ui.tools.RecognizedFileColumnTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.global.WfConfig;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentActionsHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentColumnGeneratorHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskAttachmentsFrame extends AbstractFrame {

    protected static Log log = LogFactory.getLog(TaskAttachmentsFrame.class);

    /**
     * Read lazily by every action rather than captured in init, so replacing it through setCardDs
     * later changes which card new attachments are bound to.
     */
    protected Datasource cardDs;

    @Inject
    protected Table attachmentsTable;

    @Inject
    protected CollectionDatasource<Attachment, UUID> attachmentsDs;

    @Inject
    protected PopupButton createAttachBtn;

    @Inject
    protected Button copyAttach;

    @Inject
    protected Button removeAttach;

    @Inject
    protected Button editAttach;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Configuration configuration;

    @Inject
    protected FileDownloadTools fileDownloadTools;

    @Inject
    protected ScanningActionsTools scanningActionsTools;

    @Inject
    protected RecognizedFileColumnTools recognizedFileColumnTools;

    public void setCardDs(Datasource cardDs) {
        this.cardDs = cardDs;
    }

    /**
     * Actions go to two places: creation entries to the popup button, and copy, paste, edit and
     * remove to the table, so the popup lists upload entries before paste and scan.
     */
    public void init() {
        AttachmentColumnGeneratorHelper.addSizeGeneratedColumn(attachmentsTable);
        recognizedFileColumnTools.initGeneratedColumnRecognizedFileDescriptor(attachmentsTable);

        // The copy action is built once here and the same instance is added to the table further
        // down through copyAttach.getAction().
        copyAttach.setAction(AttachmentActionsHelper.createCopyAction(attachmentsTable));
        copyAttach.setCaption(messages.getMessage(getClass(), "actions.Copy"));

        // Shared by paste, multi-upload and scan actions so each new attachment is bound to the
        // card currently in cardDs and stamped with the current or substituted user.
        AttachmentCreator.CardAttachmentCreator creator = new AttachmentCreator.CardAttachmentCreator() {
            @Override
            public Attachment createObject() {

                // createdBy keeps the lowercase login as text, while substitutedCreator keeps the
                // user entity; the createdBy column generator prefers that entity's name and falls
                // back to this login.
                CardAttachment attachment = metadata.create(CardAttachment.class);
                Card card = (Card) cardDs.getItem();
                attachment.setCard(card);
                attachment.setCreateTs(timeSource.currentTimestamp());
                attachment.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLoginLowerCase());
                attachment.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
                return attachment;
            }

            @Override
            public Card getCard() {
                return (Card) cardDs.getItem();
            }
        };

        // This one paste action instance is registered on both the popup button and the table, so
        // its caption is set once here.
        Action pasteAction = AttachmentActionsHelper.createPasteAction(attachmentsTable, creator);
        pasteAction.setCaption(messages.getMessage(this.getClass(), "buffer"));

        WfConfig wfConfig = configuration.getConfig(WfConfig.class);
        // The single-file upload entry is offered only when the workflow config enables it.
        if (wfConfig.getOneAttachmentUploaderEnabled()) {
            createAttachBtn.addAction(new CreateAction(attachmentsTable, WindowManager.OpenType.DIALOG, "actions.New") {

                @Override
                public Map<String, Object> getWindowParams() {
                    // The editor gets no extra window parameters; everything it needs arrives
                    // through the initial values below.
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> getInitialValues() {
                    // The editor starts with the current card and a freshly created
                    // FileDescriptor, so it has a file object to fill in.
                    Map<String, Object> values = new HashMap<String, Object>();
                    values.put("card", cardDs.getItem());
                    values.put("file", metadata.create(FileDescriptor.class));
                    return values;
                }

                @Override
                protected void afterCommit(Entity entity) {
                    ((CollectionDatasourceImpl) attachmentsDs).setModified(true);
                    // For a card that is already saved the attachment is committed immediately and
                    // the flag cleared; for a new card it waits for the card commit.
                    if (!PersistenceHelper.isNew(cardDs.getItem())) {
                        attachmentsDs.commit();
                        ((CollectionDatasourceImpl) attachmentsDs).setModified(false);
                    }
                }

                @Override
                public String getCaption() {
                    // Qualified with TaskAttachmentsFrame.this so the caption is looked up in this
                    // frame's message pack, not through the anonymous action.
                    return TaskAttachmentsFrame.this.getMessage("file");
                }
            });
        }

        createAttachBtn.addAction(
                AttachmentActionsHelper.createMultiUploadAction(attachmentsTable, this, creator, WindowManager.OpenType.DIALOG)
        );

        createAttachBtn.addAction(pasteAction);
        // The scan action needs the enclosing window, so getFrame() is cast to Window; this holds
        // only when the frame sits in a Window.
        createAttachBtn.addAction(scanningActionsTools.createScanAction(attachmentsTable, (Window) getFrame(), creator));

        attachmentsTable.addAction(copyAttach.getAction());
        attachmentsTable.addAction(pasteAction);

        AttachmentActionsHelper.createLoadAction(attachmentsTable, this);

        // Unlike the create action, this one never marks the datasource as modified itself.
        attachmentsTable.addAction(new EditAction(attachmentsTable, WindowManager.OpenType.DIALOG) {

            protected void afterCommit(Entity entity) {

                // Edits are committed at once only inside a task pattern editor for a saved card;
                // elsewhere they wait for the enclosing commit.
                if (!PersistenceHelper.isNew(cardDs.getItem()) && (TaskAttachmentsFrame.this.getFrame() instanceof TaskPatternEditor)) {
                    attachmentsDs.commit();
                }
            }
        });

        // The flag passed to the remove action comes from the ITEM context parameter, not from
        // cardDs: it is true when that entity is already persisted.
        attachmentsTable.addAction(new ThesisRemoveAttachmentAction(
                                attachmentsTable, !PersistenceHelper.isNew((com.telsaria.cuba.core.entity.Entity)getContext().getParamValue("ITEM"))) {
            // selected holds the removed table rows; removeAll uses entity equality against the
            // card's collection.
            protected void afterRemove(Set selected) {
                Card item = (Card) cardDs.getItem();
                // Removed attachments are also dropped from the card's own collection so a later
                // card commit does not restore them.
                if (item.getAttachments() != null)
                    item.getAttachments().removeAll(selected);
            }
        });

        setFullNameInCreatedByColumn();
        fileDownloadTools.addFlashDownloadInAttachmentsTable(attachmentsTable);
    }

    /**
     * Hides every table action when not editable, then shows Copy and Load again so reading and
     * copying stay available.
     */
    public void setEditable(boolean editable) {
        // Copy and Load are hidden here with the rest and then shown again below; the null checks
        // cover tables where those action ids are not registered.
        for (Action action : attachmentsTable.getActions()) {
            action.setVisible(editable);
        }
        createAttachBtn.setVisible(editable);
        if (attachmentsTable.getAction("actions.Copy") != null)
            attachmentsTable.getAction("actions.Copy").setVisible(true);
        if (attachmentsTable.getAction("actions.Load") != null)
            attachmentsTable.getAction("actions.Load").setVisible(true);
    }

    /**
     * card must not be null; only getAttachments() is null-checked.
     */
    public void initAttachments(Card card) {
        if (card.getAttachments() != null) {
            // Refresh comes first, then the card's attachments are added on top; nothing changes
            // when the card has no attachment list.
            attachmentsDs.refresh();
            for (CardAttachment attachment : card.getAttachments()) {
                // For a card whose list repeats items already returned by the refresh, an item may
                // end up added again on top of it.
                attachmentsDs.addItem(attachment);
            }
        }
    }

    /**
     * Replaces the createdBy cell so it shows the substituted creator's name when present and not
     * empty, falling back to the stored login.
     */
    protected void setFullNameInCreatedByColumn() {
        // Unwraps to the Vaadin 7 table because the column generator is replaced directly on the
        // Vaadin component.
        com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(attachmentsTable);
        final MetaPropertyPath pp = attachmentsDs.getMetaClass().getPropertyPath("createdBy");
        // Removing first clears any generator already registered for createdBy, so the one added
        // next is the one that renders the cell.
        vTable.removeGeneratedColumn(pp);
        vTable.addGeneratedColumn(pp, new com.vaadin.v7.ui.Table.ColumnGenerator() {
            @Override
            public com.vaadin.ui.Component generateCell(com.vaadin.v7.ui.Table source, Object itemId, Object columnId) {
                // itemId is the attachment UUID; if the datasource no longer holds it, the cell is
                // an empty label. Example: a substituted creator whose name is "" shows the
                // createdBy login instead.
                CardAttachment cardAttachment = (CardAttachment) attachmentsDs.getItem((UUID) itemId);
                com.vaadin.ui.Component component = new Label(
                        cardAttachment == null ? "" : (cardAttachment.getSubstitutedCreator() != null && !StringUtils.isEmpty(cardAttachment.getSubstitutedCreator().getName()) ?
                                cardAttachment.getSubstitutedCreator().getName() : cardAttachment.getCreatedBy())
                );
                // "-1px" means undefined width, letting the label size to its text.
                component.setWidth("-1px");
                return component;
            }
        });
    }
}
