/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.tools;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.PropertyDatasource;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCopyHelper;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Actions of attachment lists (paste from the attachments buffer, multi upload, download) and the
 * version chains of attachments: the chain's last version has no versionOf, every older version
 * refers to it, and a new version takes the last one's place.
 */
@org.springframework.stereotype.Component(AttachmentActionTools.NAME)
public class AttachmentActionTools {

    public static final String NAME = "wf_AttachmentActionTools";

    /** Adds a copy of each buffered attachment whose file is not in the list yet (types listed in "exclTypes" are skipped). */
    public Action createPasteAction(Table attachmentsTable, AttachmentCreator creator, Map<String, Object> params) {
        List<String> exclTypes = params == null ? null : (List<String>) params.get("exclTypes");
        return new AbstractAction("actions.Paste") {
            @Override
            protected String getDefaultCaption() {
                return messages().getMainMessage("actions.Paste");
            }

            @Override
            @SuppressWarnings("unchecked")
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                List<Attachment> buffer = AttachmentCopyHelper.get();
                if (buffer == null || buffer.isEmpty()) {
                    return;
                }
                CollectionDatasource ds = attachmentsTable.getDatasource();
                boolean added = false;
                for (Attachment source : buffer) {
                    if (source.getFile() == null
                            || (exclTypes != null && source.getAttachType() != null && exclTypes.contains(source.getAttachType().getCode()))
                            || containsFile(ds.getItems(), source.getFile())) {
                        continue;
                    }
                    Attachment attachment = creator.createObject();
                    attachment.setFile(source.getFile());
                    attachment.setName(source.getName());
                    attachment.setComment(source.getComment());
                    attachment.setAttachType(source.getAttachType());
                    ds.addItem(attachment);
                    added = true;
                }
                if (added && commitIfCardSaved(ds, creator)) {
                    attachmentsTable.refresh();
                }
            }
        };
    }

    protected boolean containsFile(Collection<?> attachments, FileDescriptor file) {
        for (Object item : attachments) {
            FileDescriptor fd = ((Attachment) item).getFile();
            if (fd != null && Objects.equals(fd.getId(), file.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Commits the list when its attachments belong to a saved card (a property datasource goes with its master);
     * whether it did: a list not committed keeps its pending changes, so it is not reloaded.
     */
    protected boolean commitIfCardSaved(CollectionDatasource ds, AttachmentCreator creator) {
        if (creator instanceof AttachmentCreator.CardAttachmentCreator
                && ((AttachmentCreator.CardAttachmentCreator) creator).getCard() != null
                && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())
                && !(ds instanceof PropertyDatasource)) {
            ds.commit();
            return true;
        }
        return false;
    }

    /** Opens the multi-upload window ("wf$AttachUploader") and adds the attachments uploaded there. */
    public Action createMultiUploadAction(Table attachmentsTable, Frame frame, AttachmentCreator creator,
                                          WindowManager.OpenType openType, Map<String, Object> params) {
        return new AbstractAction("actions.MultiUpload") {
            @Override
            protected String getDefaultCaption() {
                return messages().getMainMessage("actions.MultiUpload");
            }

            @Override
            @SuppressWarnings("unchecked")
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                Map<String, Object> paramz = new HashMap<>();
                if (params != null) {
                    paramz.putAll(params);
                }
                paramz.put("creator", creator);
                Window editor = frame.openEditor("wf$AttachUploader", null, openType, paramz, null);
                editor.addCloseListener(actionId -> {
                    if (Window.COMMIT_ACTION_ID.equals(actionId) && editor instanceof AttachmentsMultiUploader) {
                        CollectionDatasource ds = attachmentsTable.getDatasource();
                        for (Attachment attachment : ((AttachmentsMultiUploader) editor).getAttachments()) {
                            ds.addItem(attachment);
                        }
                        if (commitIfCardSaved(ds, creator)) {
                            attachmentsTable.refresh();
                        }
                    }
                });
            }
        };
    }

    /** Adds the "load" action to the table: the selected attachment's file is downloaded. */
    public Action createLoadAction(Table attachmentsTable, Frame frame) {
        Action action = new ItemTrackingAction(attachmentsTable, "load") {
            @Override
            protected String getDefaultCaption() {
                return messages().getMainMessage("actions.Load");
            }

            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                Attachment attachment = (Attachment) attachmentsTable.getSingleSelected();
                if (attachment == null || attachment.getFile() == null) {
                    return;
                }
                FileDescriptor fd = attachment.getFile();
                ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.NAME);
                exportDisplay.show(fd, ExportFormat.getByExtension(fd.getExtension()));
            }
        };
        attachmentsTable.addAction(action);
        return action;
    }

    /**
     * The chain of the given attachment among the items: its last version (the given one when it
     * has no versionOf) and every item that is a version of it.
     */
    public List<Attachment> getPrevVersionOfAttachments(Collection<? extends Attachment> items, Attachment attachment) {
        List<Attachment> result = new ArrayList<>();
        if (attachment == null) {
            return result;
        }
        Attachment last = attachment.getVersionOf() != null ? attachment.getVersionOf() : attachment;
        for (Attachment item : items) {
            if (item.getId().equals(last.getId())
                    || (item.getVersionOf() != null && item.getVersionOf().getId().equals(last.getId()))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The datasource's instance of the previous version: the given one when the datasource still
     * has it, else the newest of the former chain's members it still has (null when none is left).
     */
    public Attachment findPrevVersion(CollectionDatasource ds, Attachment prevVersion, List<Attachment> prevVersions) {
        if (prevVersion != null && ds.containsItem(prevVersion.getId())) {
            return (Attachment) ds.getItem(prevVersion.getId());
        }
        Attachment found = null;
        if (prevVersions != null) {
            for (Attachment a : prevVersions) {
                Attachment current = ds.containsItem(a.getId()) ? (Attachment) ds.getItem(a.getId()) : null;
                if (current != null && (found == null || versionNum(current) > versionNum(found))) {
                    found = current;
                }
            }
        }
        return found;
    }

    protected int versionNum(Attachment attachment) {
        return attachment.getVersionNum() == null ? 0 : attachment.getVersionNum();
    }

    /**
     * Makes the new attachment the last version of the previous version's chain: it gets the next
     * version number, the former last version and its older versions become versions of it.
     */
    @SuppressWarnings("unchecked")
    public void updateAttachmentVersions(CollectionDatasource ds, Attachment newVersion, Attachment prevVersion) {
        if (prevVersion == null || newVersion == null) {
            return;
        }
        Attachment last = prevVersion.getVersionOf() != null ? prevVersion.getVersionOf() : prevVersion;
        if (ds.containsItem(last.getId())) {
            last = (Attachment) ds.getItem(last.getId());
        }
        int maxNum = versionNum(last);
        List<Attachment> older = new ArrayList<>();
        for (Object item : new ArrayList<>(ds.getItems())) {
            Attachment a = (Attachment) item;
            if (a != newVersion && a.getVersionOf() != null && a.getVersionOf().getId().equals(last.getId())) {
                older.add(a);
                maxNum = Math.max(maxNum, versionNum(a));
            }
        }
        setVersionOf(newVersion, null);
        newVersion.setVersionNum(maxNum + 1);
        if (newVersion.getAttachType() == null) {
            newVersion.setAttachType(last.getAttachType());
        }
        for (Attachment a : older) {
            setVersionOf(a, newVersion);
            if (ds.containsItem(a.getId())) {
                ds.modifyItem((Entity) a);
            }
        }
        setVersionOf(last, newVersion);
        if (ds.containsItem(last.getId())) {
            ds.modifyItem((Entity) last);
        }
        if (ds.containsItem(newVersion.getId())) {
            ds.modifyItem((Entity) newVersion);
        }
    }

    /** A card attachment's chain link is its own (typed) property. */
    protected void setVersionOf(Attachment attachment, Attachment versionOf) {
        if (attachment instanceof CardAttachment && (versionOf == null || versionOf instanceof CardAttachment)) {
            ((CardAttachment) attachment).setVersionOf((CardAttachment) versionOf);
        } else {
            attachment.setVersionOf(versionOf);
        }
    }

    protected Messages messages() {
        return AppBeans.get(Messages.NAME);
    }
}
