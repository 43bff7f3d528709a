/*
 * Process browser that, after the base init, hides the table action with id
 * "editProcessVariables".
 */
package com.telsaria.thesis.web.ui.proc;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.workflow.gui.app.proc.ProcBrowser;

import java.util.Map;

import javax.inject.Inject;

public class ThesisProcBrowser extends ProcBrowser {

    @Inject
    protected Table procTable;


    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        Action editProcessVariablesAction = procTable.getAction("editProcessVariables");
        // The null check keeps init working for a table that defines no such action.
        if (editProcessVariablesAction != null) {
            editProcessVariablesAction.setVisible(false);
        }
    }
}
