/*
 * An employee browser that, after the base correspondent browser setup, sizes its dialog to 750 by
 * 700.
 */
package com.telsaria.thesis.web.ui.employee;

import com.telsaria.thesis.web.ui.correspondent.AbstractCorrespondentBrowser;

import java.util.Map;

public class EmployeeBrowser extends AbstractCorrespondentBrowser {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initDialogOptions();
    }

    protected void initDialogOptions() {
        getDialogOptions()
                .setWidth(750f)
                .setHeight(700f);
    }

}
