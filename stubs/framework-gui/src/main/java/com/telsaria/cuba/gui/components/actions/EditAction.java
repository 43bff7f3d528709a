/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Opens the editor of the selected instance and puts the committed instance back into the list. */
public class EditAction extends ItemTrackingAction {

    public static final String ACTION_ID = "edit";

    protected WindowManager.OpenType openType;
    protected String windowId;
    protected Map<String, Object> windowParams;
    protected AfterCommitHandler afterCommitHandler;
    protected AfterWindowClosedHandler afterWindowClosedHandler;

    public interface AfterCommitHandler {
        void handle(Entity entity);
    }

    public interface AfterWindowClosedHandler {
        void handle(Window window, String closeActionId);
    }

    public EditAction(ListComponent target) {
        this(target, WindowManager.OpenType.THIS_TAB, ACTION_ID);
    }

    public EditAction(ListComponent target, WindowManager.OpenType openType) {
        this(target, openType, ACTION_ID);
    }

    public EditAction(ListComponent target, WindowManager.OpenType openType, String id) {
        super(target, id);
        this.openType = openType;
        this.icon = "icons/edit.png";
        setShortcut("ENTER");
    }

    @Override
    protected String getDefaultCaption() {
        com.telsaria.cuba.core.global.Messages messages = AppBeans.get(com.telsaria.cuba.core.global.Messages.NAME);
        return messages.getMainMessage("actions.Edit");
    }

    /** Permitted where the user may read instances of the list's entity (the editor is read-only without update). */
    @Override
    protected boolean isPermitted() {
        return target == null || target.getDatasource() == null || security().isEntityOpPermitted(
                target.getDatasource().getMetaClass(), EntityOp.READ);
    }

    protected Security security() {
        return AppBeans.get(Security.NAME);
    }

    public WindowManager.OpenType getOpenType() {
        return openType;
    }

    public void setOpenType(WindowManager.OpenType openType) {
        this.openType = openType;
    }

    public String getWindowId() {
        if (windowId != null) {
            return windowId;
        }
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        return windowConfig.getEditorScreenId(target.getDatasource().getMetaClass());
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    /** The parameters the opened editor gets: the window params, or none. */
    protected Map<String, Object> prepareWindowParams() {
        Map<String, Object> params = getWindowParams();
        return params == null ? new java.util.HashMap<>() : params;
    }

    public Map<String, Object> getWindowParams() {
        return windowParams;
    }

    public void setWindowParams(Map<String, Object> windowParams) {
        this.windowParams = windowParams;
    }

    public void setAfterCommitHandler(AfterCommitHandler afterCommitHandler) {
        this.afterCommitHandler = afterCommitHandler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerform(Component component) {
        if (beforeActionPerformedHandler != null && !beforeActionPerformedHandler.beforeActionPerformed()) {
            return;
        }
        Set<Entity> selected = target.getSelected();
        if (selected.size() != 1) {
            return;
        }
        CollectionDatasource datasource = target.getDatasource();
        Entity item = selected.iterator().next();
        Map<String, Object> params = prepareWindowParams();
        // an item of a composition, or a new item of a plain list (its card not stored yet), is edited (as a copy, see
        // WebScreens.openEditor) into the list's datasource, saved with the owner
        boolean nested = datasource instanceof com.telsaria.cuba.gui.data.NestedDatasource;
        com.telsaria.cuba.gui.data.Datasource parentDs = nested && ((com.telsaria.cuba.gui.data.NestedDatasource) datasource)
                .getProperty().getType() == com.telsaria.chile.core.model.MetaProperty.Type.COMPOSITION ? datasource : null;
        if (parentDs != null || !nested && com.telsaria.cuba.core.global.PersistenceHelper.isNew(item)) {
            parentDs = datasource;
        }
        Window.Editor window = target.getFrame().openEditor(getWindowId(), item, openType,
                params == null ? Collections.emptyMap() : params, parentDs);
        if (window instanceof AbstractEditor
                && !security().isEntityOpPermitted(datasource.getMetaClass(), EntityOp.UPDATE)) {
            ((AbstractEditor) window).setReadOnly(true);
        }
        window.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                Entity editedItem = window.getItem();
                if (editedItem != null) {
                    datasource.updateItem(editedItem);
                }
                afterCommit(editedItem);
                if (afterCommitHandler != null) {
                    afterCommitHandler.handle(editedItem);
                }
            }
            afterWindowClosed(window);
            if (afterWindowClosedHandler != null) {
                afterWindowClosedHandler.handle(window, actionId);
            }
        });
    }

    protected void afterCommit(Entity entity) {
    }

    protected void afterWindowClosed(Window window) {
    }
}
