/*
 * Lists numerators in a table with the standard actions plus refresh and a custom remove action.
 * After the removal runs, the datasource's current item is compared by instance name with the
 * configured task numerator name, and on a match that setting is cleared to an empty string.
 */
package com.telsaria.thesis.web.ui.numerator;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.thesis.core.config.TmConfig;

import java.util.Map;

import javax.inject.Inject;

public class NumeratorBrowser extends AbstractWindow {

    @Inject
    protected Table table;

    protected TmConfig tmConfig;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Reads the cached TmConfig so the remove action below can read and clear the task
        // numerator name.
        tmConfig = AppBeans.get(ClientConfiguration.class).getConfigCached(TmConfig.class);
        ComponentsHelper.createActions(table);
        table.addAction(new RefreshAction(table));
        table.addAction(new RemoveAction(table) {
            @Override
            public void actionPerform(Component component) {
                // The comparison uses whatever item the datasource holds after the base removal
                // has finished.
                super.actionPerform(component);
                if (table.getDatasource().getItem().getInstanceName().equals(tmConfig.getTaskNumeratorName())){
                    tmConfig.setTaskNumeratorName("");
                }
            }
        });
    }
}
