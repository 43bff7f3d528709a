/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;

import java.util.Collections;
import java.util.Map;

/** Creates a new instance of the list's entity, opens its editor and adds the committed instance to the list. */
public class CreateAction extends ListAction {

    public static final String ACTION_ID = "create";

    protected WindowManager.OpenType openType;
    protected String windowId;
    protected Map<String, Object> windowParams;
    protected Map<String, Object> initialValues;
    protected AfterCommitHandler afterCommitHandler;
    protected AfterWindowClosedHandler afterWindowClosedHandler;

    public interface AfterCommitHandler {
        void handle(Entity entity);
    }

    public interface AfterWindowClosedHandler {
        void handle(Window window, String closeActionId);
    }

    public CreateAction(ListComponent target) {
        this(target, WindowManager.OpenType.THIS_TAB, ACTION_ID);
    }

    public CreateAction(ListComponent target, WindowManager.OpenType openType) {
        this(target, openType, ACTION_ID);
    }

    public CreateAction(ListComponent target, WindowManager.OpenType openType, String id) {
        // The shortcut is fixed here, while the framework's action reads it from the client
        // configuration.
        super(id, "CTRL-BACKSLASH");
        this.target = target;
        this.openType = openType;
        this.icon = "icons/create.png";
    }

    @Override
    protected String getDefaultCaption() {
        return messages().getMainMessage("actions.Create");
    }

    /** Permitted where the user may create instances of the list's entity. */
    @Override
    protected boolean isPermitted() {
        return target == null || target.getDatasource() == null || AppBeans.<Security>get(Security.NAME)
                .isEntityOpPermitted(target.getDatasource().getMetaClass(), EntityOp.CREATE);
    }

    protected com.telsaria.cuba.core.global.Messages messages() {
        return AppBeans.get(com.telsaria.cuba.core.global.Messages.NAME);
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

    public Map<String, Object> getInitialValues() {
        return initialValues;
    }

    public void setInitialValues(Map<String, Object> initialValues) {
        this.initialValues = initialValues;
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
        CollectionDatasource datasource = target.getDatasource();
        Metadata metadata = AppBeans.get(Metadata.NAME);
        Entity item = metadata.create(datasource.getMetaClass());
        Map<String, Object> values = getInitialValues();
        if (values != null) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                item.setValue(e.getKey(), e.getValue());
            }
        }
        // an item of a master's collection refers back to the master
        if (datasource instanceof com.telsaria.cuba.gui.data.NestedDatasource) {
            com.telsaria.cuba.gui.data.NestedDatasource nested = (com.telsaria.cuba.gui.data.NestedDatasource) datasource;
            com.telsaria.chile.core.model.MetaProperty inverse = nested.getProperty().getInverse();
            if (inverse != null && nested.getMaster().getItem() != null && item.getValue(inverse.getName()) == null) {
                item.setValue(inverse.getName(), nested.getMaster().getItem());
            }
        }
        Map<String, Object> params = prepareWindowParams();
        // an item of a composition is edited into its owner's datasource, saved with the owner
        com.telsaria.cuba.gui.data.Datasource parentDs = datasource instanceof com.telsaria.cuba.gui.data.NestedDatasource
                && ((com.telsaria.cuba.gui.data.NestedDatasource) datasource).getProperty().getType()
                == com.telsaria.chile.core.model.MetaProperty.Type.COMPOSITION ? datasource : null;
        Window.Editor window = target.getFrame().openEditor(getWindowId(), item, openType,
                params == null ? Collections.emptyMap() : params, parentDs);
        window.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                Entity editedItem = window.getItem();
                if (editedItem != null) {
                    if (datasource.containsItem(editedItem.getId())) {
                        datasource.updateItem(editedItem);
                    } else {
                        datasource.includeItem(editedItem);
                    }
                    // the new row is selected, so the list's item actions apply to it
                    target.setSelected(editedItem);
                    datasource.setItem(editedItem);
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
