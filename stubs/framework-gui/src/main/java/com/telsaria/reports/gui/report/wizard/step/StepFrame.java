/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard.step;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.reports.gui.report.wizard.ReportWizardCreator;

/** One step of the report wizard: the part of the wizard's layout it shows, set up once and before each showing. */
public abstract class StepFrame {

    /** Sets up the step's frame once. */
    public interface InitStepFrameHandler {
        void initFrame();
    }

    /** Prepares the step's frame each time it is shown. */
    public interface BeforeShowStepFrameHandler {
        void beforeShowFrame();
    }

    protected ReportWizardCreator wizard;
    protected String name;
    protected Component.BelongToFrame frame;
    protected boolean isFirst;
    protected boolean isLast;
    protected InitStepFrameHandler initFrameHandler;
    protected BeforeShowStepFrameHandler beforeShowFrameHandler;

    public StepFrame(ReportWizardCreator wizard, String name, String frameComponentName) {
        this.wizard = wizard;
        this.name = name;
        this.frame = wizard.getComponent(frameComponentName);
    }

    public String getName() {
        return name;
    }

    public Component.BelongToFrame getFrame() {
        return frame;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    public void initFrame() {
        if (initFrameHandler != null) {
            initFrameHandler.initFrame();
        }
    }

    public void beforeShow() {
        if (frame != null) {
            frame.setVisible(true);
        }
        if (beforeShowFrameHandler != null) {
            beforeShowFrameHandler.beforeShowFrame();
        }
    }

    public void beforeHide() {
        if (frame != null) {
            frame.setVisible(false);
        }
    }
}
