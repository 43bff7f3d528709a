/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collections;
import java.util.Map;

/** Opens a lookup screen and adds the instances picked in it to the list's datasource. */
public class AddAction extends ListAction {

    public static final String ACTION_ID = "add";

    protected String windowId;
    protected Map<String, Object> windowParams;

    public AddAction(ListComponent target) {
        // The shortcut is fixed here, while the framework's action reads it from the client
        // configuration.
        super(ACTION_ID, "CTRL-ALT-A");
        this.target = target;
        this.icon = "icons/add.png";
    }

    @Override
    protected String getDefaultCaption() {
        return AppBeans.<Messages>get(Messages.NAME).getMainMessage("actions.Add");
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public void setWindowParams(Map<String, Object> windowParams) {
        this.windowParams = windowParams;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerform(Component component) {
        // Unlike the framework's action, this stub never calls a before-action handler set through
        // BaseAction before it opens the lookup.
        String lookupId = windowId != null ? windowId
                : target.getDatasource().getMetaClass().getName() + ".browse";
        target.getFrame().openLookup(lookupId, items -> {
            CollectionDatasource datasource = target.getDatasource();
            for (Object item : items) {
                if (!datasource.containsItem(((Entity) item).getId())) {
                    datasource.addItem((Entity) item);
                }
            }
        }, WindowManager.OpenType.THIS_TAB, windowParams != null ? windowParams : Collections.emptyMap());
    }
}
