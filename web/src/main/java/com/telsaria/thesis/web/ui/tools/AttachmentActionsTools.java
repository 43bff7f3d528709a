/*
 * Builds the actions and helpers behind a card's attachments table. They copy selected attachments
 * into the shared AttachmentCopyHelper buffer, paste that buffer back as new attachments or as a
 * new version of the selected row, upload one file through the card attachment editor, upload many
 * through the "wf$AttachUploader" screen, and attach popup menus of attachment actions. Each add
 * path puts items into the table's collection datasource and, when the creator is a
 * CardAttachmentCreator whose card is already persisted, commits unless the datasource is a
 * PropertyDatasource, then refreshes. Paste and add-version only find items after the copy action
 * has filled the buffer. Type codes passed under the "exclTypes" param block copying or pasting
 * with an HTML warning.
 */
package com.telsaria.thesis.web.ui.tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.PropertyDatasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaEnhancedTable;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.app.PopupAttachmentActionsBuilder;
import com.telsaria.thesis.web.app.PopupComponentFactory;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.common.attachments.ThesisAttachmentsDataSource;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCopyHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under NAME; every dependency below is field-injected, so the class
 * only works when obtained from the container.
 */
@Component(AttachmentActionsTools.NAME)
public class AttachmentActionsTools {

    public static final String NAME = "thesis_AttachmentActionsTools";

    /**
     * Holds the version-chain logic used by AddVersionFromBufferAction: collecting previous
     * versions, locating the previous version again after a refresh, and relinking versions.
     */
    @Inject
    protected AttachmentActionTools attachmentActionTools;
    @Inject
    protected Messages messages;
    @Inject
    protected Security security;
    @Inject
    protected WindowManagerProvider windowManagerProvider;
    @Inject
    protected PopupComponentFactory popupComponentFactory;
    @Inject
    protected Metadata metadata;
    /**
     * Adds excluded attachment types to the params that the drop-zone upload passes to the
     * uploader dialog.
     */
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    /**
     * The "exclTypes" entry is cast to a list unchecked, so any other value type fails with a
     * ClassCastException. A null params map, or a map without that key, means no type blocks
     * copying.
     */
    public Action createCopyAction(Table attachmentsTable, Map<String, Object> params) {
        Table attachments = attachmentsTable;
        List<String> exclTypes = params == null ? null : (List<String>) params.get("exclTypes");
        return new CopyAttachmentAction("actions.Copy", attachments, exclTypes) {
        };
    }

    /**
     * Opens the card attachment editor on one new attachment made by the creator. Only a "commit"
     * close adds that attachment to the table's datasource.
     */
    public Action createFastUploadAction(Table attachmentsTable,
                                         final ThesisCardAttachmentsFrame window,
                                         final AttachmentCreator creator,
                                         final WindowManager.OpenType openType,
                                         final Map<String, Object> params) {
        final Table attachments = attachmentsTable;
        CollectionDatasource<Attachment, UUID> attachDs = attachmentsTable.getDatasource();
        return new AbstractAction("actions.file") {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // The caller's params are copied into a fresh map so they stay unchanged, and
                // "creator" is put last, so it replaces any "creator" the caller supplied.
                Map<String, Object> editorParams = new HashMap<>();
                if (params != null) {
                    editorParams.putAll(params);
                }
                editorParams.put("creator", creator);
                final Attachment attachment = creator.createObject();
                // An empty FileDescriptor is attached when the creator leaves the file null, so
                // the editor always has a descriptor to fill in.
                if (attachment.getFile() == null) {
                    attachment.setFile(metadata.create(FileDescriptor.class));
                }

                final Window.Editor editor = window.openEditor("wf$CardAttachment.edit", attachment, openType, editorParams);
                editor.addListener(actionId -> {
                    if ("commit".equals(actionId)) {
                        // The item is read back from the editor rather than taken from the local
                        // attachment, so any changes made in the editor are what gets added.
                        attachDs.addItem((Attachment) editor.getItem());
                        // Persisting happens only for a card that already exists. For an unsaved
                        // card, or a creator of another kind, the new attachment stays in the
                        // datasource only and the table is not refreshed.
                        if (creator instanceof AttachmentCreator.CardAttachmentCreator
                                && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                            // A PropertyDatasource is never committed here, but the table is still
                            // refreshed.
                            if (!(attachDs instanceof PropertyDatasource)) {
                                attachDs.commit();
                            }
                            attachments.refresh();
                        }
                    }
                });

            }

            // Both setEnabled and isEnabled are ANDed with the frame's editability, so the action
            // stays disabled on a read-only frame even after setEnabled(true).
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled && window.isEditable());
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && window.isEditable();
            }
        };
    }

    /**
     * Gathers the table's datasource and any "exclTypes" into an AddVersionFromBufferAction, which
     * does the actual work.
     */
    public Action createAddVersionFromBufferAction(final ThesisCardAttachmentsFrame thesisCardAttachmentsFrame,
                                                   final Table attachmentsTable, final AttachmentCreator creator,
                                                   @Nullable final Map<String, Object> params,
                                                   final Datasource<Card> cardDs) {
        final Datasource<Card> cardDatasource = cardDs;
        final Table<? extends Attachment> attachments = attachmentsTable;
        final CollectionDatasource<Attachment, UUID> attachDs = attachmentsTable.getDatasource();
        final List<String> exclTypes = params == null ? null : (List<String>) params.get("exclTypes");
        return new AddVersionFromBufferAction("actions.versionBuffer",
                thesisCardAttachmentsFrame, attachments, attachDs, exclTypes, creator, params, cardDatasource);
    }

    /**
     * Pastes every buffered attachment as a new attachment of this card. It skips any whose file
     * already appears in the table and refuses the whole paste when any buffered type is excluded.
     */
    public Action createAddFromBufferAction(final ThesisCardAttachmentsFrame thesisCardAttachmentsFrame,
                                            final Table attachmentsTable,
                                            final AttachmentCreator creator,
                                            @Nullable final Map<String, Object> params) {
        final Table attachments = attachmentsTable;
        final CollectionDatasource attachDs = attachmentsTable.getDatasource();
        final List<String> exclTypes = params == null ? null : (List<String>) params.get("exclTypes");
        return new AbstractAction("actions.Paste") {

            @SuppressWarnings("unchecked")
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // This buffer is the one filled by CopyAttachmentAction, so it can hold
                // attachments copied from another card.
                List<Attachment> buffer = AttachmentCopyHelper.get();
                Set<String> bufferIncludedTypes = new HashSet<>();
                // A null or empty buffer only shows an info notification.
                if (!CollectionUtils.isEmpty(buffer)) {
                    // A single excluded attachment aborts the whole paste before anything is
                    // added. For example, a buffer with types A and B and exclTypes [B] shows a
                    // warning listing B's localized name and adds zero attachments.
                    if (exclTypes != null) {
                        for (Attachment attachment : buffer) {
                            if (exclTypes.contains(attachment.getAttachType().getCode())) {
                                String type = attachment.getAttachType().getLocName();
                                // Localized names are collected in a set, so several buffered
                                // attachments of one type produce a single list entry.
                                bufferIncludedTypes.add(type);
                            }
                        }
                        if (!bufferIncludedTypes.isEmpty()) {
                            attachments.getFrame().showNotification(
                                    getTypesHtmlWarning("messages.bufferContainsExclTypes", bufferIncludedTypes),
                                    Frame.NotificationType.WARNING_HTML);
                            return;
                        }
                    }

                    for (Attachment attach : buffer) {
                        // Each call may commit and refresh on its own, so pasting n attachments
                        // onto a saved card can commit up to n times.
                        addNewAttachmentFromBuffer(creator, attach, attachments);
                    }
                } else {
                    String info = getMessage("messages.bufferEmptyInfo");
                    attachments.getFrame().showNotification(info, Frame.NotificationType.HUMANIZED);
                }
            }

            @Override
            public boolean isEnabled() {
                // The action needs an editable frame and CREATE permission on the datasource's
                // entity, checked on every isEnabled call.
                return super.isEnabled() &&
                        thesisCardAttachmentsFrame.isEditable() &&
                        security.isEntityOpPermitted(attachDs.getMetaClass(), EntityOp.CREATE);
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled && thesisCardAttachmentsFrame.isEditable());
            }
        };
    }

    /**
     * Always returns the new copy built by copyPropertiesFromBufferAttachment, even when it was
     * not added because the buffered file is null or already present in the table.
     */
    protected Attachment addNewAttachmentFromBuffer(AttachmentCreator creator,
                                                    Attachment bufferAttachment,
                                                    Table attachmentsTable) {
        Attachment newAttachment = copyPropertiesFromBufferAttachment(creator, bufferAttachment);
        FileDescriptor fd = bufferAttachment.getFile();
        // A buffered attachment with no file is never added.
        if (fd != null) {
            CollectionDatasource attachDs = attachmentsTable.getDatasource();
            UUID fileUid = fd.getId();
            // Ids are taken as an array snapshot before the scan, and the loop stops at the first
            // row whose file uuid equals the buffered file's id.
            Object[] ids = attachDs.getItemIds().toArray();
            boolean find = false;
            for (int i = 0; i < ids.length && !find; i++) {
                Attachment attachment = (Attachment) attachDs.getItem(ids[i]);
                // Every id in the datasource must resolve to an item, otherwise checkNotNull
                // throws a NullPointerException and the paste stops midway.
                Preconditions.checkNotNull(attachment, "Attachment can't be null");
                find = attachment.getFile().getUuid().equals(fileUid);
            }
            if (!find) {
                attachDs.addItem(newAttachment);
                // Same persistence rule as the other add paths: commit and refresh only when the
                // creator's card is already saved.
                if (creator instanceof AttachmentCreator.CardAttachmentCreator
                        && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                    if (!(attachDs instanceof PropertyDatasource)) {
                        attachDs.commit();
                    }
                    attachmentsTable.refresh();
                }
            }
        }

        return newAttachment;
    }

    /**
     * Builds a separate entity with a new random id and the buffered file, comment, name and type.
     * Every other field keeps whatever the creator set.
     */
    protected Attachment copyPropertiesFromBufferAttachment(AttachmentCreator creator, Attachment bufferAttachment) {
        Attachment newAttachment = creator.createObject();
        newAttachment.setFile(bufferAttachment.getFile());
        newAttachment.setComment(bufferAttachment.getComment());
        newAttachment.setName(bufferAttachment.getName());
        newAttachment.setId(UUID.randomUUID());
        newAttachment.setAttachType(bufferAttachment.getAttachType());
        return newAttachment;
    }

    /**
     * Opens the multi-upload screen with the creator in its params. On a "commit" close it adds
     * every returned attachment, then persists once for a saved card.
     */
    public Action createMultiUploadAction(final Table attachmentsTable, final ThesisCardAttachmentsFrame thesisCAF,
                                          final AttachmentCreator creator, final WindowManager.OpenType openType,
                                          final Map<String, Object> params) {
        final Table attachments = attachmentsTable;
        final CollectionDatasource attachDs = attachmentsTable.getDatasource();
        return new AbstractAction("actions.MultiUpload") {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                Map<String, Object> uploaderParams = getMultiUploadActionParams(params, creator);
                final Window editor = thesisCAF.openEditor("wf$AttachUploader", null, openType, uploaderParams, null);
                editor.addListener(actionId -> {
                    // The attachments are read only when the screen closed with "commit" and is an
                    // Editor. Any other close adds nothing.
                    if ("commit".equals(actionId) && editor instanceof Window.Editor) {
                        List<Attachment> items = ((AttachmentsMultiUploader) editor).getAttachments();
                        for (Attachment attach : items) {
                            attachDs.addItem(attach);
                        }
                        if (creator instanceof AttachmentCreator.CardAttachmentCreator
                                && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                            if (!(attachDs instanceof PropertyDatasource)) {
                                attachDs.commit();
                            }
                            attachments.refresh();
                        }
                    }
                });
            }

            @Override
            public boolean isEnabled() {
                // Unlike the paste actions, only isEnabled is overridden here, so setEnabled(true)
                // is not tied to the frame's editability.
                return super.isEnabled() &&
                        thesisCAF.isEditable() &&
                        security.isEntityOpPermitted(attachDs.getMetaClass(), EntityOp.CREATE);
            }
        };
    }

    /**
     * Returns a new map on each call; the caller's defaults are copied first, so "creator" wins
     * over a default of the same key.
     */
    protected Map<String, Object> getMultiUploadActionParams(Map<String, Object> defaultParams,
                                                             AttachmentCreator attachmentCreator) {
        Map<String, Object> uploaderParams = new HashMap<>();
        if (defaultParams != null) {
            uploaderParams.putAll(defaultParams);
        }
        uploaderParams.put("creator", attachmentCreator);
        return uploaderParams;
    }

    /**
     * Shows a confirmation with just the two given actions, and the dialog runs whichever one the
     * user picks.
     */
    public void showMainAttachmentOptionsDialog(NewMainVersionDialogAction yesAction, NewMainVersionDialogAction noAction) {
        windowManagerProvider.get().showOptionDialog(
                getMessage("SetMainAttach.title"),
                getMessage("SetMainAttach.msg"),
                Frame.MessageType.CONFIRMATION,
                new Action[]{yesAction, noAction}
        );
    }

    /**
     * Keys are resolved against this class's message pack, including from the nested actions.
     */
    protected String getMessage(String key) {
        return messages.getMessage(AttachmentActionsTools.class, key);
    }

    /**
     * A button for the "make new version main?" dialog. On YES it makes the attachment the main
     * one in a ThesisAttachmentsDataSource. Every type then ends in the afterDialogClose hook,
     * which callers override to commit.
     */
    public static class NewMainVersionDialogAction extends DialogAction {

        protected ThesisCardAttachment attachment;
        protected CollectionDatasource attachDs;
        protected Table attachmentsTable;

        public NewMainVersionDialogAction(Type type, ThesisCardAttachment attachment,
                                          Table attachmentsTable, CollectionDatasource attachDs) {
            super(type);
            this.attachment = attachment;
            this.attachDs = attachDs;
            this.attachmentsTable = attachmentsTable;
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            // Only a YES on a ThesisAttachmentsDataSource changes anything, and the table is then
            // cast to TreeTable, so that branch needs a tree table.
            if (DialogAction.Type.YES == getType() && attachDs instanceof ThesisAttachmentsDataSource) {
                TreeTable table = (TreeTable) attachmentsTable;
                // The expansion state of the attachment's parent node is read before
                // setMainAttachment and reapplied afterwards to the attachment's own node.
                boolean expanded = table.isExpanded(((ThesisAttachmentsDataSource) attachDs).getParentAttachmentId(attachment));
                ThesisAttachmentsDataSource<ThesisCardAttachment> tAttachDs = (ThesisAttachmentsDataSource) attachDs;
                tAttachDs.setMainAttachment(attachment.getId());
                // updateItem is called only while the card is unsaved.
                if (PersistenceHelper.isNew(attachment.getCard())) {
                    attachDs.updateItem(attachment);
                }
                if (expanded) {
                    table.expand(attachment.getId());
                } else {
                    table.collapse(attachment.getId());
                }
            }
            // Runs for YES, NO and any other button type, so the hook is reached whatever the user
            // chose.
            afterDialogClose();
        }

        /**
         * Empty by default; subclasses put post-dialog work here.
         */
        public void afterDialogClose() {
        }
    }

    /**
     * Wires a popup button to an attachment actions builder for one card. After any builder action
     * it refreshes card deadlines, only when the work area shows its initial layout, and always
     * reloads app folders for this card.
     */
    public void createPopupActions(PopupButton component, final Card card) {
        PopupAttachmentActionsBuilder newVersionBuilder = popupComponentFactory.createAttachmentActionsBuilder();
        // When the factory yields no builder, the button is left without popup content.
        if (newVersionBuilder != null) {
            newVersionBuilder.addHandler(actionId -> {
                ThesisAppMainWindow appWindow = DocflowApp.getInstance().getMainWindow();
                AppWorkArea workArea = appWindow.getWorkArea();
                if (workArea.getState() == AppWorkArea.State.INITIAL_LAYOUT) {
                    appWindow.refreshCardDeadlines();
                }
                appWindow.reloadAppFolders(Collections.singletonList(card));
            });
            // The content is set once. The listener is cast to an intersection with Serializable
            // so the lambda can be serialized with the widget.
            component.setPopupContent(newVersionBuilder.getPopupContent());
            // actions are rebuilt each time the popup is shown
            ((com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton) WebComponentsHelper.unwrap(component)).
                    addPopupVisibilityListener((com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton.PopupVisibilityListener & Serializable)
                            event -> newVersionBuilder.createActions(card));
        }
    }

    /**
     * Makes cells in the given column open an attachment actions popup for that row. Each row item
     * is cast to Card, so the table must list cards. Any builder action refreshes the table's
     * datasource.
     */
    public void createPopupActions(Table component, String columnId) {
        PopupAttachmentActionsBuilder newVersionBuilder = popupComponentFactory.createAttachmentActionsBuilder();
        if (newVersionBuilder != null) {
            newVersionBuilder.addHandler(actionId -> component.getDatasource().refresh());
            component.setClickListener(columnId, (item, columnId1) -> {
                // Actions are rebuilt on every click for the clicked card and bound to the table's
                // datasource, then shown in an auto-closing custom popup.
                newVersionBuilder.createActions((Card) item, component.getDatasource());
                component.showCustomPopup(newVersionBuilder.getPopupContent());
                ((CubaEnhancedTable) WebComponentsHelper.unwrap(component)).setCustomPopupAutoClose(true);
            });
        }
    }

    /**
     * Creates a hidden upload field over the given drop zone. When a queue of dropped files
     * finishes, it opens the multi-upload dialog with those files preset.
     */
    public FileMultiUploadField createMultiUploadField(
        AttachmentCreator creator, CollectionDatasource attachmentDs, Window window, UploadField.DropZone dropZone) {
        // Both maps live as long as the field and are reused for every drop. uploadFields is the
        // same instance placed under "files" each time.
        Map<String, Object> params = new HashMap<>();
        Map<UUID, String> uploadFields = new HashMap<>();

        FileMultiUploadField multiUploadField = AppBeans.get(ComponentsFactory.class).createComponent(FileMultiUploadField.class);
        multiUploadField.setDropZone(dropZone);
        multiUploadField.addStyleName("thesis-hidden-box");
        multiUploadField.setDropZonePrompt(AppBeans.get(Messages.class).getMessage(AbstractCardEditor.class, "dropZonePrompt"));

        multiUploadField.addQueueUploadCompleteListener(e -> {
            // The uploads map is copied into uploadFields before clearUploads below, so the dialog
            // receives this batch's files while the field starts the next drop empty.
            uploadFields.clear();
            uploadFields.putAll(multiUploadField.getUploadsMap());
            params.put("files", uploadFields);
            // Excluded attachment types are added to the same long-lived params map on each
            // completed queue.
            attachmentTypeTools.addExcludedAttachmentTypes(params);
            multiUploadField.clearUploads();
            openMultiUploadDialog(creator, attachmentDs, window, params);
        });
        multiUploadField.setCaption(null);
        return multiUploadField;
    }

    /**
     * Same flow as the multi-upload action but always as a dialog. After a commit on a saved card
     * it refreshes the datasource instead of a table.
     */
    protected void openMultiUploadDialog(
        AttachmentCreator creator, CollectionDatasource attachmentDs, Window window, Map<String, Object> params) {
        Map<String, Object> uploaderParams = new HashMap<>();
        if (params != null) {
            uploaderParams.putAll(params);
        }
        uploaderParams.put("creator", creator);
        final Window editor = window.openEditor("wf$AttachUploader", null, WindowManager.OpenType.DIALOG, uploaderParams, null);
        editor.addListener(actionId -> {
            if ("commit".equals(actionId) && editor instanceof Window.Editor) {
                List<Attachment> items = ((AttachmentsMultiUploader) editor).getAttachments();
                for (Attachment attach : items) {
                    attachmentDs.addItem(attach);
                }
                if (creator instanceof AttachmentCreator.CardAttachmentCreator
                        && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                    if (!(attachmentDs instanceof PropertyDatasource)) {
                        attachmentDs.commit();
                    }
                    attachmentDs.refresh();
                }
            }
        });
    }

    /**
     * Builds an HTML warning: the localized caption followed by one left-aligned list item per
     * type. For caption "X" and types [A, B] the result is "X<ul><li style=...>A</li><li
     * style=...>B</li></ul>".
     */
    protected String getTypesHtmlWarning(String captionMsgKey, Collection<String> types) {
        StringBuilder info = new StringBuilder(getMessage(captionMsgKey));
        info.append("<ul>");
        for (String type : types) {
            info.append("<li style=\"text-align: left\">").append(type).append("</li>");
        }
        info.append("</ul>");
        return info.toString();
    }

    /**
     * Pastes exactly one buffered attachment as a new version of the selected attachment, then
     * commits it on a saved card, possibly after asking whether the new version becomes main.
     * prevVersion carries state from insertNewVersion into afterInsert.
     */
    protected class AddVersionFromBufferAction extends AbstractAction {

        protected ThesisCardAttachmentsFrame thesisCardAttachmentsFrame;
        protected Table attachments;
        protected CollectionDatasource<Attachment, UUID> attachDs;
        protected List<String> exclTypes;
        protected AttachmentCreator creator;
        protected Map<String, Object> params;
        protected Datasource<Card> cardDatasource;

        /**
         * Set and re-resolved during insertNewVersion and read by afterInsert, so afterInsert only
         * sees the right value when it runs after insertNewVersion.
         */
        protected Attachment prevVersion;

        public AddVersionFromBufferAction(String id, ThesisCardAttachmentsFrame thesisCardAttachmentsFrame,
                                          Table attachments, CollectionDatasource<Attachment, UUID> attachDs,
                                          List<String> exclTypes, AttachmentCreator creator,
                                          Map<String, Object> params, Datasource<Card> cardDatasource) {
            super(id);
            this.thesisCardAttachmentsFrame = thesisCardAttachmentsFrame;
            this.attachments = attachments;
            this.attachDs = attachDs;
            this.exclTypes = exclTypes;
            this.creator = creator;
            this.params = params;
            this.cardDatasource = cardDatasource;
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled() && thesisCardAttachmentsFrame.isEditable() &&
                    security.isEntityOpPermitted(attachDs.getMetaClass(), EntityOp.CREATE);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled && thesisCardAttachmentsFrame.isEditable());
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            // Any non-empty selection proceeds, and insertNewVersion then takes the single
            // selected row as the previous version.
            if (attachments.getSelected().size() > 0) {
                insertNewVersion();
            } else {
                thesisCardAttachmentsFrame.showNotification(getMessage("selectAttachmentForVersion"), Frame.NotificationType.WARNING);
            }
        }

        protected void insertNewVersion() {
            prevVersion = (Attachment) attachments.getSingleSelected();

            // getInitialValues always puts "card", so this check passes. A saved card is refreshed
            // so a previous version deleted elsewhere is caught, the selection is cleared and the
            // action stops.
            Map<String, Object> map = getInitialValues();
            if (map.containsKey("card")) {
                Card card = (Card) map.get("card");
                if (!PersistenceHelper.isNew(card)) {
                    attachments.getDatasource().refresh();
                    // prevVersion is swapped for the refreshed instance with the same id, so later
                    // steps use the datasource's current object.
                    prevVersion = attachDs.getItem(prevVersion.getId());
                    if (prevVersion == null) {
                        thesisCardAttachmentsFrame.showNotification(
                                getMessage("warning.itemWasDeleted"), Frame.NotificationType.HUMANIZED);
                        attachments.setSelected((Entity) null);
                        return;
                    }
                }
            }

            List<Attachment> buffer = AttachmentCopyHelper.get();
            Set<String> bufferIncludedTypes = new HashSet<>();
            // One buffered attachment proceeds, more than one shows a warning, and a null or empty
            // buffer shows the "buffer empty" info.
            if (buffer != null && buffer.size() == 1) {
                if (exclTypes != null) {
                    for (Attachment attachment : buffer) {
                        if (exclTypes.contains(attachment.getAttachType().getCode())) {
                            String type = attachment.getAttachType().getLocName();
                            bufferIncludedTypes.add(type);
                        }
                    }
                    if (!bufferIncludedTypes.isEmpty()) {
                        attachments.getFrame().showNotification(
                                getTypesHtmlWarning("messages.bufferContainsExclTypes", bufferIncludedTypes),
                                Frame.NotificationType.WARNING_HTML);
                        return;
                    }
                }

                Attachment attach = buffer.get(0);
                Attachment attachment = copyPropertiesFromBufferAttachment(creator, attach);
                // adding the new version must not change the datasource's modified state
                boolean modified = attachDs.isModified();
                // Previous versions are collected from the current items before any refresh.
                // findPrevVersion then gets both the refreshed datasource and that earlier list.
                List<Attachment> prevVersions = attachmentActionTools.getPrevVersionOfAttachments(attachDs.getItems(), prevVersion);
                if (!PersistenceHelper.isNew(cardDatasource.getItem())) {
                    attachDs.refresh();
                }
                prevVersion = attachmentActionTools.findPrevVersion(attachDs, prevVersion, prevVersions);
                attachDs.addItem(attachment);
                ((DatasourceImplementation) attachDs).setModified(modified);
                // Selecting the new row before afterInsert means the optional dialog opens with
                // the new version already selected.
                attachments.setSelected(attachment);
                afterInsert(attachment);
            } else if (buffer != null && buffer.size() > 1) {
                attachments.getFrame().showNotification(getMessage("dialogs.Confirmation.Warning"), Frame.NotificationType.WARNING);
            } else {
                String info = getMessage("messages.bufferEmptyInfo");
                attachments.getFrame().showNotification(info, Frame.NotificationType.HUMANIZED);
            }
        }

        /**
         * Links the new version to prevVersion, then commits either straight away or after the
         * main-attachment dialog. In the dialog case a YES choice is applied before the commit.
         */
        protected void afterInsert(Entity<UUID> entity) {
            ThesisCardAttachment newVersion = (ThesisCardAttachment) entity;
            attachmentActionTools.updateAttachmentVersions(attachDs, newVersion, prevVersion);
            if (thesisCardAttachmentsFrame.isNewVersionMainAttachmentDialogEnabled(newVersion)) {
                showMainAttachmentOptionsDialog(
                        new NewMainVersionDialogAction(DialogAction.Type.YES, newVersion, attachments, attachDs) {
                            {
                                // Marks YES as the dialog's primary button.
                                primary = true;
                            }

                            @Override
                            public void afterDialogClose() {
                                commitAttachments();
                            }
                        },
                        new NewMainVersionDialogAction(DialogAction.Type.NO, newVersion, attachments, attachDs) {
                            @Override
                            public void afterDialogClose() {
                                commitAttachments();
                            }
                        }
                );
            } else {
                commitAttachments();
            }
        }

        /**
         * Every call builds a new map with the current card and a freshly created FileDescriptor.
         */
        public Map<String, Object> getInitialValues() {
            Map<String, Object> initialValues = new HashMap<>();
            initialValues.put("card", cardDatasource.getItem());
            initialValues.put("file", metadata.create(FileDescriptor.class));
            return initialValues;
        }

        /**
         * Commits and refreshes only for a saved card. For an unsaved card the new version stays
         * in the datasource until the card itself is committed.
         */
        protected void commitAttachments() {
            Map<String, Object> initialValues = getInitialValues();
            if (initialValues != null && initialValues.containsKey("card")) {
                Card card = (Card) initialValues.get("card");
                if (!PersistenceHelper.isNew(card)) {
                    attachDs.commit();
                    attachDs.refresh();
                }
            }
        }
    }

    /**
     * Puts the selected attachments into the shared copy buffer read by both paste actions, unless
     * any selected attachment has an excluded type.
     */
    protected class CopyAttachmentAction extends ListAction {

        protected Table attachments;
        protected List<String> exclTypes;

        public CopyAttachmentAction(final String id, Table attachments, List<String> exclTypes) {
            super(id);
            this.attachments = attachments;
            this.exclTypes = exclTypes;
            setCaption(getMessage("Action.copy"));
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            Set<Attachment> selectedAttachments = attachments.getSelected();
            // An empty selection does nothing and shows no message.
            if (selectedAttachments.size() > 0) {
                // One excluded type among the selection blocks the whole copy, and put is never
                // called.
                if (CollectionUtils.isNotEmpty(exclTypes)) {
                    Set<String> selectedExclTypes = Sets.newHashSet();
                    for (Attachment attachment : selectedAttachments) {
                        if (exclTypes.contains(attachment.getAttachType().getCode())) {
                            selectedExclTypes.add(attachment.getAttachType().getLocName());
                        }
                    }
                    if (!selectedExclTypes.isEmpty()) {
                        attachments.getFrame().showNotification(
                                getTypesHtmlWarning("messages.copyingForbiddenByTypes", selectedExclTypes),
                                Frame.NotificationType.WARNING_HTML);
                        return;
                    }
                }
                // The selection set is copied into a list in the set's iteration order, which
                // becomes the order of a later paste.
                ArrayList<Attachment> selected = new ArrayList<>();
                for (Attachment attachment : selectedAttachments) {
                    selected.add(attachment);
                }
                AttachmentCopyHelper.put(selected);
                String info;
                // One selected attachment shows the single-copy message, and two or more show the
                // plural one.
                if (selectedAttachments.size() == 1) {
                    info = AppBeans.get(Messages.class).getMessage(getClass(), "messages.copyInfo");
                } else {
                    info = AppBeans.get(Messages.class).getMessage(getClass(), "messages.manyCopyInfo");
                }
                attachments.getFrame().showNotification(info, Frame.NotificationType.HUMANIZED);
            }
        }
    }
}
