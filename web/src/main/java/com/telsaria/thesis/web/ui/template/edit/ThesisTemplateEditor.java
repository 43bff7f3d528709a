/*
 * Report template editor that always hides the alterable control and its label after the base
 * visibility setup, whatever output type or custom flag is passed.
 */
package com.telsaria.thesis.web.ui.template.edit;

import com.telsaria.reports.entity.ReportOutputType;
import com.telsaria.reports.gui.template.edit.TemplateEditor;

public class ThesisTemplateEditor extends TemplateEditor {

    @Override
    protected void setupVisibility(boolean customEnabled, ReportOutputType reportOutputType) {
        super.setupVisibility(customEnabled, reportOutputType);
        hideAlterable();
    }

    protected void hideAlterable() {
        alterable.setVisible(false);
        alterableLabel.setVisible(false);
    }
}
