/*
 * Save step of the report wizard. After the parent sets up the save action, its before-show
 * handler clears the caption of the component with id "save", so the button shows no text.
 */
package com.telsaria.thesis.gui.report.wizard;

import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.reports.gui.report.wizard.ReportWizardCreator;
import com.telsaria.reports.gui.report.wizard.SaveStepFrame;

/**
 * Change save step frame for hiding save button caption.
 *
 */
public class TsSaveStepFrame extends SaveStepFrame {
    public TsSaveStepFrame(ReportWizardCreator wizard) {
        super(wizard);
        beforeShowFrameHandler = new TsBeforeShowSaveStepFrameHandler();
    }

    protected class TsBeforeShowSaveStepFrameHandler extends BeforeShowSaveStepFrameHandler {
        protected TsBeforeShowSaveStepFrameHandler() {
            super(TsSaveStepFrame.this);
        }

        @Override
        protected void initSaveAction() {
            super.initSaveAction();
            // Looks the button up by id in the enclosing frame; the cast assumes that component is
            // a Button.
            Button saveBtn = (Button) ComponentsHelper.getComponent(getFrame().getFrame(), "save");
            // If no "save" component is found, the caption is left alone and no error is raised.
            if (saveBtn != null) {
                saveBtn.setCaption(null);
            }
        }
    }
}
