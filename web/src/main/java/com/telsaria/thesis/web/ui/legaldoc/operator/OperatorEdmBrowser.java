/*
 * Lists operator EDM records and makes the create and edit actions of operatorsTable open their
 * editor as a dialog.
 */
package com.telsaria.thesis.web.ui.legaldoc.operator;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;

import java.util.Map;

import javax.inject.Named;

public class OperatorEdmBrowser extends AbstractLookup {

    @Named("operatorsTable.create")
    protected CreateAction createOperatorEdmAction;

    @Named("operatorsTable.edit")
    protected EditAction editOperatorEdmAction;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Set after super.init so the injected actions are configured.
        createOperatorEdmAction.setOpenType(WindowManager.OpenType.DIALOG);
        editOperatorEdmAction.setOpenType(WindowManager.OpenType.DIALOG);
    }
}
