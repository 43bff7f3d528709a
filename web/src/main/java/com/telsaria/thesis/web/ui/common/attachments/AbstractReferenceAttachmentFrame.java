/*
 * Lists the attachments of the entity passed as "ITEM" and wires edit, remove, copy, paste, load,
 * multi-upload, scan, comparison and an optional single-create action to the table. The init
 * method runs in a fixed order: it reads the excluded types, adds the generated columns, stores
 * the item, then sets up the actions and the multi-download button. Several actions read the
 * stored item and the excluded-type list, so those steps must come first. New attachments come
 * from a creator that stamps the current or substituted user and the time, and links them to the
 * master entity of a nested datasource. Edit and remove are enabled only for a selection that is
 * new or that the user may delete.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.NestedDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.web.actions.ThesisRemoveAttachmentAction;
import com.telsaria.thesis.web.app.comparison.TezisComparisonWebConfig;
import com.telsaria.thesis.web.app.comparison.TezisComparisonWebIntegration;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.thesis.web.ui.tools.AttachmentDownloadTools;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.thesis.web.ui.tools.RecognizedFileColumnTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.global.WfConfig;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentColumnGeneratorHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;

public class AbstractReferenceAttachmentFrame<T extends Attachment> extends AbstractFrame {

    @Inject
    protected Table<T> attachmentsTable;

    @Inject
    protected Button multiDownload;

    @Inject
    protected CollectionDatasource<T, UUID> attachmentsDs;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected AttachmentDownloadTools attachmentDownloadTools;

    @Inject
    protected ScanningActionsTools scanningActionsTools;

    @Inject
    protected RecognizedFileColumnTools recognizedFileColumnTools;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    @Inject
    protected TezisComparisonWebIntegration tezisComparisonWebIntegration;

    @Inject
    protected AttachmentActionTools attachmentActionTools;

    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    @Inject
    protected AttachmentActionsTools attachmentActionsTools;

    /**
     * Screen id opened by both the edit action and the single-create action.
     */
    protected static final String ABSTRACT_REFERENCE_ATTACHMENT_EDITOR = "abstractReferenceAttachmentEditor";

    /**
     * Attachment type names to exclude; when null or empty, no "exclTypes" entry is passed to any
     * action.
     */
    protected List<String> exclTypes;

    /**
     * Owning entity from the "ITEM" parameter; its meta class decides whether comparison is
     * offered, and the selection listener checks it.
     */
    protected Entity item;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initExclTypes(params);

        AttachmentColumnGeneratorHelper.addSizeGeneratedColumn(attachmentsTable);
        FileDownloadTools.initGeneratedColumn(attachmentsTable, "file");
        initRecognizingAttachmentColumn(attachmentsTable);

        item = (Entity) params.get("ITEM");
        initTableActions();
        initMultiDownload();
    }


    protected void initMultiDownload() {
            attachmentDownloadTools.initMultiDownload(multiDownload, attachmentsTable);
    }

    protected void initExclTypes(Map<String, Object> params) {
        // The list is read only after the type tools have been given the map, so whatever they put
        // under "exclTypes" is included.
        attachmentTypeTools.addExcludedAttachmentTypes(params);
        exclTypes = (List<String>) params.get("exclTypes");
    }

    protected void initTableActions() {
        attachmentsTable.addAction(createAttachmentEditAction(attachmentsTable, WindowManager.OpenType.DIALOG));
        // Remove is built without autocommit, so a removal changes only the datasource until it is
        // committed elsewhere.
        attachmentsTable.addAction(createAttachmentRemoveAction(attachmentsTable, false));

        AttachmentCreator creator = createAttachmentCreator();

        Button copyAttachBtn = (Button)getComponentNN("copyAttach");
        // The copy action is placed on the button here and added to the table later, so both share
        // one instance.
        copyAttachBtn.setAction(attachmentActionsTools.createCopyAction(attachmentsTable, getCopyActionParams()));
        copyAttachBtn.setCaption(messages.getMessage(getClass(), "actions.Copy"));

        Action pasteAction = attachmentActionTools.createPasteAction(attachmentsTable, creator, getPasteActionParams());
        pasteAction.setCaption(messages.getMessage(getClass(), "buffer"));

        attachmentActionTools.createLoadAction(attachmentsTable,this);

        PopupButton createPopup = (PopupButton)getComponentNN("createAttachBtn");
        WfConfig wfConfig = AppBeans.get(Configuration.class).getConfig(WfConfig.class);

        // The single-attachment create action is added only when the workflow config enables the
        // one-file uploader, and it goes first in the popup.
        if (wfConfig.getOneAttachmentUploaderEnabled()) {
            addActionCreatePopup(createPopup);
        }
        createPopup.addAction(attachmentActionTools.createMultiUploadAction(attachmentsTable, this, creator,
                WindowManager.OpenType.DIALOG, getMultiUploadActionParams()));
        createPopup.addAction(pasteAction);
        createPopup.addAction(scanningActionsTools.createScanAction(attachmentsTable, (Window)getFrame(), creator,
                getScanningActionParams()));
        // The popup is enabled when any of its actions is enabled, but a missing CREATE permission
        // on the attachment class overrides that and keeps it disabled.
        boolean createPopupEnabled = false;
        for (Action action : createPopup.getActions()) {
            if (action.isEnabled()) {
                createPopupEnabled = true;
                break;
            }
        }
        if (!security.isEntityOpPermitted(attachmentsDs.getMetaClass(), EntityOp.CREATE)) {
            createPopupEnabled = false;
        }
        createPopup.setEnabled(createPopupEnabled);

        attachmentsTable.addAction(copyAttachBtn.getAction());
        attachmentsTable.addAction(pasteAction);

        // Captured once so the listener can toggle them; the null checks cover an action that is
        // not found.
        Action editAction = attachmentsTable.getAction("edit");
        Action removeAction = attachmentsTable.getAction("remove");

        attachmentsTable.getDatasource().addItemChangeListener(e -> {
            // Runs only when an owning item was given and the previous selection is not that item.
            // Edit follows the same rule as remove: a single selection that passes the remove
            // check.
            if (item != null && !item.equals(e.getPrevItem())) {
                boolean enabled = attachmentsTable.getSingleSelected() != null &&
                        isCurrentUserCanRemoveAttachment(attachmentsTable.getSingleSelected());
                if (editAction != null) {
                    editAction.setEnabled(enabled);
                }
                if (removeAction != null) {
                    removeAction.setEnabled(enabled);
                }
            }
        });

        // Comparison is added only for owning entities whose class is on the white list.
        if (isComparisonEnabled()) {
            tezisComparisonWebIntegration.addComparisonAction(attachmentsTable);
        }
    }

    protected boolean isComparisonEnabled() {
        // The item's class is mapped to its effective extended class and then back to its original
        // class, so a white list of base names also matches extensions. When no original is
        // returned, the item's own meta class is used. The item must not be null here.
        MetaClass metaClass = metadata.getExtendedEntities()
                .getOriginalMetaClass(metadata.getExtendedEntities().getEffectiveMetaClass(item.getMetaClass()));
        if (metaClass == null) {
            metaClass = item.getMetaClass();
        }

        List<String> comparisonClasses = AppBeans.get(Configuration.class).getConfig(TezisComparisonWebConfig.class)
                .getWhiteListCatalogsClasses();

        // Matching is an exact comparison of entity names.
        return comparisonClasses.contains(metaClass.getName());
    }

    protected boolean isCurrentUserCanRemoveAttachment(T attachment) {
        // A new, not yet stored attachment may always be removed (and edited); a stored one needs
        // DELETE permission on the datasource's entity class.
        return PersistenceHelper.isNew(attachment)
                || security.isEntityOpPermitted(attachmentsDs.getMetaClass(), EntityOp.DELETE);
    }

    protected void initRecognizingAttachmentColumn(Table attachmentsTable) {
        recognizedFileColumnTools.initGeneratedColumnRecognizedFileDescriptor(attachmentsTable);
    }

    protected AttachmentCreator createAttachmentCreator() {
        // Each call builds a fresh attachment, so the user and the timestamp are those at creation
        // time, not at frame init.
        return () -> {
            T attachment = createAttachment();
            attachment.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLogin());
            attachment.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            attachment.setCreateTs(timeSource.currentTimestamp());
            return attachment;
        };
    }

    protected T createAttachment() {
        //noinspection unchecked
        T attachment = (T) metadata.create(attachmentsDs.getMetaClass().getJavaClass());
        if (attachmentsDs instanceof NestedDatasource) {
            Datasource master = ((NestedDatasource) attachmentsDs).getMaster();

            MetaProperty property = ((NestedDatasource) attachmentsDs).getProperty();
            MetaProperty inverse = property == null ? null : property.getInverse();

            // The new attachment points back at the master's current item through the inverse of
            // the nesting property. No link is set when the property has no inverse or the master
            // has no item.
            if (inverse != null && master != null && master.getItem() != null) {
                attachment.setValue(inverse.getName(), master.getItem());
            }
        }
        return attachment;
    }


    protected void addActionCreatePopup(PopupButton createPopup) {
        // The anonymous subclass supplies the initial values and the caption; the window id set
        // below makes it open the same editor as edit.
        CreateAction action = new AttachmentCreateAction(attachmentsTable, WindowManager.OpenType.DIALOG) {
            @Override
            public Map<String, Object> getInitialValues() {
                return getAttachmentEditorParams();
            }

            @Override
            public String getCaption() {
                return AbstractReferenceAttachmentFrame.this.getMessage("actions.New");
            }
        };
        action.setWindowId(ABSTRACT_REFERENCE_ATTACHMENT_EDITOR);
        createPopup.addAction(action);
    }

    protected Map<String, Object> getAttachmentEditorParams() {
        // A new map and a new descriptor are made on every call, so created attachments never
        // share a descriptor instance.
        Map<String, Object> values = Maps.newHashMap();
        values.put("file", metadata.create(FileDescriptor.class));
        return values;
    }

    protected Map<String, Object> getMultiUploadActionParams() {
        // The four parameter builders are identical apart from their names; each returns its own
        // map holding only the excluded types, so a subclass can change one action's parameters
        // alone.
        Map<String, Object> multiUploadActionParams = Maps.newHashMap();
        addExclTypes(multiUploadActionParams);
        return multiUploadActionParams;
    }

    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> scanningActionParams = Maps.newHashMap();
        addExclTypes(scanningActionParams);
        return scanningActionParams;
    }

    protected Map<String, Object> getCopyActionParams() {
        Map<String, Object> pasteActionParams = Maps.newHashMap();
        addExclTypes(pasteActionParams);
        return pasteActionParams;
    }

    protected Map<String, Object> getPasteActionParams() {
        Map<String, Object> pasteActionParams = Maps.newHashMap();
        addExclTypes(pasteActionParams);
        return pasteActionParams;
    }

    protected void addExclTypes(Map<String, Object> params) {
        // The key is left out entirely when the list is null or empty.
        if (CollectionUtils.isNotEmpty(exclTypes)) {
            params.put("exclTypes", exclTypes);
        }
    }

    protected AttachmentEditAction createAttachmentEditAction(ListComponent target, WindowManager.OpenType openType) {
        // Factory method so subclasses can supply their own edit action.
        return new AttachmentEditAction(target, openType);
    }

    protected class AttachmentEditAction extends EditAction {

        public AttachmentEditAction(ListComponent target, WindowManager.OpenType openType) {
            super(target, openType);
        }

        /**
         * Fixed id so editing opens the reference attachment editor rather than the entity's
         * default editor.
         */
        @Override
        public String getWindowId() {
            return ABSTRACT_REFERENCE_ATTACHMENT_EDITOR;
        }
    }

    protected AttachmentRemoveAction createAttachmentRemoveAction(ListComponent target, boolean autocommit) {
        return new AttachmentRemoveAction(target, autocommit);
    }

    protected class AttachmentRemoveAction extends RemoveAction {

        public AttachmentRemoveAction(ListComponent target, boolean autocommit) {
            super(target, autocommit);
        }

        @Override
        protected void confirmAndRemove(Set selected) {
            // Every selected attachment is checked before confirmation. If any one may not be
            // removed, a notification is shown and nothing is confirmed or removed.
            for (T attachment : (Set<T>) selected) {
                if(!isCurrentUserCanRemoveAttachment(attachment)) {
                    App.getInstance().getWindowManager().showNotification(
                            AppBeans.get(Messages.class).getMessage(ThesisRemoveAttachmentAction.class, "youCanNotRemoveAttachments"),
                            Frame.NotificationType.HUMANIZED
                    );
                    return;
                }
            }
            super.confirmAndRemove(selected);
        }
    }
}
