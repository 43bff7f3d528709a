/*
 * Bank region editor that sets its dialog width to 630 once the base init has run.
 */
package com.telsaria.thesis.web.ui.bankregion;

import com.telsaria.cuba.gui.components.AbstractEditor;

import java.util.Map;

public class BankRegionEditor extends AbstractEditor {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(Integer.valueOf(630));
    }
}
