/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a new version of the one selected attachment: a new attachment of the list's entity (name,
 * comment and type taken from the selected one, then the initial values) is edited in its editor
 * ("prevVersion" names the chain's last version) and, once committed there, becomes the newest
 * version of the chain in the list; it is committed at once when its card is saved.
 */
public class NewVersionAction extends ItemTrackingAction {

    protected WindowManager.OpenType openType;
    protected Map<String, Object> windowParams;
    protected Map<String, Object> initialValues;
    protected Attachment prevVersion;

    public NewVersionAction(ListComponent target, WindowManager.OpenType openType, String id) {
        super(target, id);
        this.openType = openType;
        this.icon = "icons/create.png";
    }

    public Map<String, Object> getWindowParams() {
        return windowParams;
    }

    public void setWindowParams(Map<String, Object> windowParams) {
        this.windowParams = windowParams;
    }

    public Map<String, Object> getInitialValues() {
        return initialValues;
    }

    public void setInitialValues(Map<String, Object> initialValues) {
        this.initialValues = initialValues;
    }

    @Override
    protected boolean isApplicable() {
        return target != null && target.getSelected().size() == 1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerform(Component component) {
        if (beforeActionPerformedHandler != null && !beforeActionPerformedHandler.beforeActionPerformed()) {
            return;
        }
        if (target.getSelected().size() != 1) {
            return;
        }
        Attachment selected = (Attachment) target.getSingleSelected();
        prevVersion = selected.getVersionOf() != null ? selected.getVersionOf() : selected;

        CollectionDatasource ds = target.getDatasource();
        Metadata metadata = AppBeans.get(Metadata.NAME);
        Attachment newVersion = (Attachment) metadata.create(ds.getMetaClass());
        newVersion.setName(prevVersion.getName());
        // made now (the card editor sorts the attachments by their creation time)
        newVersion.setCreateTs(AppBeans.<com.telsaria.cuba.core.global.TimeSource>get(
                com.telsaria.cuba.core.global.TimeSource.NAME).currentTimestamp());
        newVersion.setComment(prevVersion.getComment());
        newVersion.setAttachType(prevVersion.getAttachType());
        if (newVersion instanceof CardAttachment && prevVersion instanceof CardAttachment) {
            ((CardAttachment) newVersion).setCard(((CardAttachment) prevVersion).getCard());
        }
        Map<String, Object> values = getInitialValues();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                newVersion.setValue(e.getKey(), e.getValue());
            }
        }

        Map<String, Object> params = new HashMap<>();
        if (windowParams != null) {
            params.putAll(windowParams);
        }
        params.put("prevVersion", prevVersion);

        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        String windowId = windowConfig.getEditorScreenId(ds.getMetaClass());
        Window.Editor editor = target.getFrame().openEditor(windowId, newVersion, openType, params, ds);
        editor.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                commitNewVersion((Attachment) editor.getItem());
            }
        });
    }

    /** Puts the edited new version into the list as the newest of its chain and commits a saved card's list. */
    @SuppressWarnings("unchecked")
    protected void commitNewVersion(Attachment newVersion) {
        CollectionDatasource ds = target.getDatasource();
        if (!ds.containsItem(newVersion.getId())) {
            ds.addItem((Entity) newVersion);
        }
        AttachmentActionTools tools = AppBeans.get(AttachmentActionTools.NAME);
        tools.updateAttachmentVersions(ds, newVersion, prevVersion);
        if (newVersion instanceof CardAttachment && ((CardAttachment) newVersion).getCard() != null
                && !PersistenceHelper.isNew(((CardAttachment) newVersion).getCard())) {
            ds.commit();
            ds.refresh();
        }
        target.setSelected((Entity) null);
    }
}
