/*
 * Lookup dialog listing a company's contact persons, with create, edit and remove actions on the
 * table; create and edit open as dialogs and new persons are prefilled with the company passed in.
 */
package com.telsaria.thesis.web.ui.company;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.thesis.core.entity.Company;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ContactPersonLookup extends AbstractLookup {

    protected Company company;

    @Inject
    protected Table contactPersonsTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDialogOptions();
        company = (Company) params.get("company");
        // The caption names the company only when showCompany is present, whatever its value; an
        // empty or null company name becomes an empty string.
        if (params.get("showCompany") != null) {
            setCaption(formatMessage("contactPersonWithCompany.caption", StringUtils.defaultIfEmpty(company.getName(), "")));
        }
        contactPersonsTable.addAction(new CreateAction(contactPersonsTable, WindowManager.OpenType.DIALOG) {
            @Override
            public Map<String, Object> getInitialValues() {
                // Reads the company field when the action runs, so the company set in init is
                // used.
                return Collections.singletonMap("company", company);
            }
        });
        contactPersonsTable.addAction(new EditAction(contactPersonsTable, WindowManager.OpenType.DIALOG));
        contactPersonsTable.addAction(new RemoveAction(contactPersonsTable));
    }

    protected void initDialogOptions() {
        getDialogOptions().setWidth(750f).setHeight(600f);
    }
}
