/*
 * Regions step that adds a clickable generated column to the wizard's regions table. The
 * constructor installs a handler whose initFrame adds the column, but only when the wizard is a
 * TsReportWizardCreator. Each generated cell gets a click listener that passes the clicked
 * component to tableEntityFocusRequest. That method ignores anything but Label clicks and then
 * asks the table to focus the row's region unless it is already the single selected row.
 */
package com.telsaria.thesis.gui.report.wizard;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LayoutClickNotifier;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.gui.report.wizard.RegionsStepFrame;
import com.telsaria.reports.gui.report.wizard.ReportWizardCreator;

import javax.annotation.Nullable;

/**
 * Change RegionsStepFrame for region edit action.
 *
 */
public class TsRegionsStepFrame extends RegionsStepFrame {

    /**
     * The same column id is used when adding the generated column and when requesting focus, so
     * the two must stay equal.
     */
    protected static final String REGIONS_GENERATED_COLUMN_NAME = "regionsGeneratedColumn";

    public TsRegionsStepFrame(ReportWizardCreator wizard) {
        super(wizard);
        initFrameHandler = new TsInitRegionsStepFrameHandler();
    }

    /**
     * Handler for change column generator for region table.
     */
    protected class TsInitRegionsStepFrameHandler extends InitRegionsStepFrameHandler {
        protected TsInitRegionsStepFrameHandler() {
            super(TsRegionsStepFrame.this);
        }

        @Override
        public void initFrame() {
            super.initFrame();

            // Other wizard creators get no extra column, because only TsReportWizardCreator
            // exposes getRegionsTable.
            if (wizard instanceof TsReportWizardCreator) {
                TsReportWizardCreator wizardCreator = (TsReportWizardCreator) wizard;
                wizardCreator.getRegionsTable().addGeneratedColumn(
                        REGIONS_GENERATED_COLUMN_NAME, new TsReportRegionTableColumnGenerator());
            }
        }
    }

    /**
     * Handler for click by report region.
     */
    protected class TsReportRegionTableColumnGenerator extends ReportRegionTableColumnGenerator {

        protected TsReportRegionTableColumnGenerator() {
            super(TsRegionsStepFrame.this);
        }

        @Override
        public Component generateCell(final ReportRegion entity) {
            Component component = super.generateCell(entity);

            // Cells that do not report layout clicks are returned as the parent built them, with
            // no listener. The final entity is captured so each listener focuses its own row.
            if (component instanceof LayoutClickNotifier) {
                ((LayoutClickNotifier) component).addLayoutClickListener(
                        layoutClickEvent -> tableEntityFocusRequest(
                                layoutClickEvent.getClickedComponent(), entity));
            }
            return component;
        }
    }

    /**
     * New action for select single report region.
     * @param entity report region
     */
    protected void tableEntityFocusRequest(ReportRegion entity) {
        if (wizard instanceof TsReportWizardCreator) {
            TsReportWizardCreator wizardCreator = (TsReportWizardCreator) wizard;
            // Compares by reference; a click on the row already selected makes no focus request.
            if (wizardCreator.getRegionsTable().getSingleSelected() != entity) {
                wizardCreator.getRegionsTable().requestFocus(entity, REGIONS_GENERATED_COLUMN_NAME);
            }
        }
    }

    protected void tableEntityFocusRequest(@Nullable Component initComponent, ReportRegion entity) {
        // Clicks with no clicked component, or on a non-Label component, are ignored.
        if (initComponent != null && initComponent instanceof Label) {
            tableEntityFocusRequest(entity);
        }
    }
}
