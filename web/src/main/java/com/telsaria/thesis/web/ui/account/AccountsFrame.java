/*
 * Frame that shows accounts in a table with create, edit and remove actions. The owning screen
 * supplies the parent datasource and the name of the account property that refers to the parent.
 * New accounts are pre-filled with the parent's current item under that property, and create and
 * edit open as dialogs.
 */
package com.telsaria.thesis.web.ui.account;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

/**
 * Class designed to display list of organization(or other) accounts in special table.
 */
public class AccountsFrame extends AbstractFrame {

    protected String propertyName;
    protected Datasource parentDs;

    @Inject
    protected Table accountsTable;

    public ScreenFragment init() {
        accountsTable.addAction(new CreateAction(accountsTable, WindowManager.OpenType.DIALOG) {
            @Override
            public Map<String, Object> getInitialValues() {
                return Collections.singletonMap(propertyName, parentDs.getItem());
            }
        });

        accountsTable.addAction(new EditAction(accountsTable, WindowManager.OpenType.DIALOG));
        accountsTable.addAction(new RemoveAction(accountsTable, false));

        return this;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setParentDs(Datasource parentDs) {
        this.parentDs = parentDs;
    }
}
