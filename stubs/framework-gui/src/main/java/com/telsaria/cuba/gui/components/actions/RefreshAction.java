/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;

/** Reloads the list's datasource. */
public class RefreshAction extends ListAction {

    public static final String ACTION_ID = "refresh";

    public RefreshAction(ListComponent target) {
        this(target, ACTION_ID);
    }

    public RefreshAction(ListComponent target, String id) {
        super(id);
        this.target = target;
        this.icon = "icons/refresh.png";
    }

    @Override
    protected String getDefaultCaption() {
        com.telsaria.cuba.core.global.Messages messages = AppBeans.get(com.telsaria.cuba.core.global.Messages.NAME);
        return messages.getMainMessage("actions.Refresh");
    }

    @Override
    public void actionPerform(Component component) {
        target.getDatasource().refresh();
    }
}
