/*
 * Screen that hosts the individuals browse frame and reaches its table through the frame's name
 * prefix.
 */
package com.telsaria.thesis.web.ui.individual;

import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.web.ui.correspondent.AbstractCorrespondentBrowser;

import java.util.Map;

import javax.inject.Named;

public class IndividualBrowser extends AbstractCorrespondentBrowser {

    @Named("frame.individualsTable")
    protected Table individualsTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDialogOptions();
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Runs after the inherited settings are applied, so the table no longer offers the expand
        // action.
        individualsTable.removeAction(individualsTable.getAction("expand"));
    }

    protected void initDialogOptions() {
        // Sizes the screen to 750 by 700 when it is opened as a dialog.
        getDialogOptions().setWidth(750f).setHeight(700f);
    }
}
