/*
 * Company browse window that sizes itself as a 750 by 700 dialog and removes the expand action
 * from the embedded frame's companies table.
 */
package com.telsaria.thesis.web.ui.company;

import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.web.ui.correspondent.AbstractCorrespondentBrowser;

import java.util.Map;

import javax.inject.Named;

public class CompanyBrowser extends AbstractCorrespondentBrowser {

    @Named("frame.companiesTable")
    protected Table companiesTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDialogOptions();
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Runs after super.applySettings, so the expand action is removed after saved settings
        // have been restored.
        companiesTable.removeAction(companiesTable.getAction("expand"));
    }

    protected void initDialogOptions() {
        getDialogOptions().setWidth(750f).setHeight(700f);
    }
}
