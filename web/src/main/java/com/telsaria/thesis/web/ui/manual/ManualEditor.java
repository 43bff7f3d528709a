/*
 * Edits a Manual entity in a dialog whose width is fixed at 400 after the standard editor
 * initialisation.
 */
package com.telsaria.thesis.web.ui.manual;

import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.thesis.core.entity.Manual;

import java.util.Map;

public class ManualEditor extends AbstractEditor<Manual> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(400);
    }
}
