/*
 * Lookup screen for bank regions whose create and edit actions open the editor in a dialog.
 */
package com.telsaria.thesis.web.ui.bankregion;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;

import java.util.Map;

import javax.inject.Named;

public class BankRegionBrowser extends AbstractLookup {

    /**
     * Injected by the action ids bankRegionsTable.create and bankRegionsTable.edit from the table.
     */
    @Named("bankRegionsTable.create")
    protected CreateAction createBankRegionAction;

    @Named("bankRegionsTable.edit")
    protected EditAction editBankRegionAction;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        createBankRegionAction.setOpenType(WindowManager.OpenType.DIALOG);
        editBankRegionAction.setOpenType(WindowManager.OpenType.DIALOG);
    }
}
