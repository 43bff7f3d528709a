/*
 * Wizard creator that builds its steps from the Ts frames and lets them reach the regions table.
 */
package com.telsaria.thesis.gui.report.wizard;

import com.telsaria.cuba.gui.components.Table;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.gui.report.wizard.ReportWizardCreator;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

import java.util.Arrays;
import java.util.List;

/**
 * Use local frames.
 *
 */
public class TsReportWizardCreator extends ReportWizardCreator {

    /**
     * New frames are created on each call. The list order details, regions, save sets the order of
     * the wizard steps. The parent's fields are assigned too, so the parent can refer to them.
     */
    protected List<StepFrame> getStepFrames() {
        detailsStepFrame = new TsDetailsStepFrame(this);

        regionsStepFrame = new TsRegionsStepFrame(this);

        saveStepFrame = new TsSaveStepFrame(this);

        return Arrays.asList(detailsStepFrame, regionsStepFrame, saveStepFrame);
    }

    /**
     * Used by TsRegionsStepFrame, which casts the wizard to reach this table.
     */
    protected Table<ReportRegion> getRegionsTable() {
        return regionsTable;
    }
}
