/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

/** The last step: output file name and type; "save" makes the report. */
public class SaveStepFrame extends StepFrame {

    public SaveStepFrame(ReportWizardCreator wizard) {
        super(wizard, wizard.getMessage("saveReport"), "saveStep");
        isLast = true;
        beforeShowFrameHandler = new BeforeShowSaveStepFrameHandler(this);
    }

    /** Gives the "save" button of the step the action that makes the report. */
    protected static class BeforeShowSaveStepFrameHandler implements BeforeShowStepFrameHandler {

        protected final SaveStepFrame stepFrame;

        protected BeforeShowSaveStepFrameHandler(SaveStepFrame stepFrame) {
            this.stepFrame = stepFrame;
        }

        @Override
        public void beforeShowFrame() {
            initSaveAction();
        }

        protected void initSaveAction() {
            Button saveBtn = stepFrame.wizard.getComponent("save");
            if (saveBtn == null) {
                return;
            }
            saveBtn.setAction(new AbstractAction("save") {
                @Override
                public void actionPerform(Component component) {
                    stepFrame.wizard.saveReport();
                }

                @Override
                public String getCaption() {
                    return stepFrame.wizard.getMessage("save");
                }
            });
        }
    }
}
