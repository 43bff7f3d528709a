/*
 * Action that follows the selected row of a card-process datasource and opens the visualization
 * tab for that row's process in the fixed processVisualizationFrame screen.
 */
package com.telsaria.thesis.web.ui.basic.editor.showprocess;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;

import java.util.UUID;

public class ShowProcessFromDsAction extends ItemTrackingAction {
    public static final String ACTION_ID = "showProcessFromDs";
    /**
     * Set by the datasource's item-change listener; it is null while no row is selected.
     */
    protected Proc currentProc;
    protected TabSheet tabsheet;
    protected Messages messages = AppBeans.get("cuba_Messages");

    public ShowProcessFromDsAction(TabSheet tabsheet, CollectionDatasource<CardProc, UUID> cardProcDs) {
        super(ACTION_ID);

        this.tabsheet = tabsheet;

        cardProcDs.addItemChangeListener(e -> {
                    refreshState();
                    if (e.getItem() != null) {
                        // Enabled only if the process has been started at least once, so a
                        // startCount of 0 disables it. With no item, the enabled state is whatever
                        // refreshState left.
                        setEnabled(e.getItem().getStartCount() > 0);
                        currentProc = e.getItem().getProc();
                    } else {
                        currentProc = null;
                    }
                }
        );
        setCaption(messages.getMessage(getClass(), "showProcess"));
    }

    @Override
    public void actionPerform(Component component) {
        // Uses the process captured at the last selection change, not a fresh read of the
        // datasource.
        AppBeans.get(ShowProcess.class).openTab(currentProc, tabsheet, "processVisualizationFrame");
    }
}
