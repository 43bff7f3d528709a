/*
 * Opens every entity selected in a table in its own editor tab, choosing each editor screen by the
 * entity's meta class name plus .edit.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.web.App;

import java.util.Set;

public class CardNewTabAction extends ListAction {

    public static final String ACTION_ID = "openNewTab";
    private WindowConfig windowConfig;

    public CardNewTabAction() {
        super(ACTION_ID);
        windowConfig = AppBeans.get(WindowConfig.class);
    }

    @Override
    public void actionPerform(Component component) {
        // The action must be invoked from a Table component; with an empty selection nothing
        // opens.
        Table table = (Table) component;
        Set<Entity> selected = table.getSelected();
        for (Entity card : selected) {
            // For a meta class named df$Doc the screen looked up is df$Doc.edit.
            WindowInfo windowInfo = windowConfig.getWindowInfo(card.getMetaClass().getName() + ".edit");
            App.getInstance().getWindowManager().openEditor(windowInfo, card, WindowManager.OpenType.NEW_TAB);
        }
    }

}
