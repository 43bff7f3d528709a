/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.reports.entity.wizard.RegionProperty;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

/** The second step: the regions of the report, each shown with the properties it prints ("regionsTable"). */
public class RegionsStepFrame extends StepFrame {

    public RegionsStepFrame(ReportWizardCreator wizard) {
        super(wizard, wizard.getMessage("reportRegions"), "regionsStep");
        initFrameHandler = new InitRegionsStepFrameHandler(this);
    }

    /** Adds to the regions table the column that lists each region's properties. */
    protected static class InitRegionsStepFrameHandler implements InitStepFrameHandler {

        protected final RegionsStepFrame stepFrame;

        protected InitRegionsStepFrameHandler(RegionsStepFrame stepFrame) {
            this.stepFrame = stepFrame;
        }

        @Override
        public void initFrame() {
            Table<ReportRegion> regionsTable = stepFrame.wizard.regionsTable;
            if (regionsTable != null) {
                regionsTable.addGeneratedColumn("regionsGeneratedColumn", new ReportRegionTableColumnGenerator(stepFrame));
            }
        }
    }

    /** A cell with the region's kind and the captions of its properties, one label each. */
    protected static class ReportRegionTableColumnGenerator implements Table.ColumnGenerator<ReportRegion> {

        protected final RegionsStepFrame stepFrame;

        protected ReportRegionTableColumnGenerator(RegionsStepFrame stepFrame) {
            this.stepFrame = stepFrame;
        }

        @Override
        public Component generateCell(ReportRegion entity) {
            VBoxLayout box = stepFrame.wizard.uiComponents.create(VBoxLayout.class);
            Label title = stepFrame.wizard.uiComponents.create(Label.class);
            title.setValue(stepFrame.wizard.getMessage(Boolean.TRUE.equals(entity.getIsTabulatedRegion())
                    ? "tabulatedRegion" : "simpleRegion"));
            box.add(title);
            for (RegionProperty property : entity.getRegionProperties()) {
                Label label = stepFrame.wizard.uiComponents.create(Label.class);
                label.setValue(property.getEntityTreeNode() == null ? ""
                        : property.getEntityTreeNode().getLocalizedName());
                box.add(label);
            }
            return box;
        }
    }
}
