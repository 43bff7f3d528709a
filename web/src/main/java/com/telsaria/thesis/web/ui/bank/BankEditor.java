/*
 * Bank editor that sets its dialog width to 630 after the standard initialization.
 */
package com.telsaria.thesis.web.ui.bank;

import com.telsaria.cuba.gui.components.AbstractEditor;

import java.util.Map;

public class BankEditor extends AbstractEditor {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(630F);
    }
}
