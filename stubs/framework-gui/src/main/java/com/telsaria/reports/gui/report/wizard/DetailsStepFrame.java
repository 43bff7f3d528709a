/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard;

import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

import java.util.LinkedHashMap;
import java.util.Map;

/** The first step: report name, entity and kind of report ("reportTypeOptionGroup" of the "detailsStep" frame). */
public class DetailsStepFrame extends StepFrame {

    public DetailsStepFrame(ReportWizardCreator wizard) {
        super(wizard, wizard.getMessage("reportDetails"), "detailsStep");
        isFirst = true;
        initFrameHandler = new InitDetailsStepFrameHandler(this);
    }

    /** Offers the kinds of report and keeps the chosen one in the wizard's data. */
    protected static class InitDetailsStepFrameHandler implements InitStepFrameHandler {

        protected final DetailsStepFrame stepFrame;

        protected InitDetailsStepFrameHandler(DetailsStepFrame stepFrame) {
            this.stepFrame = stepFrame;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void initFrame() {
            OptionsGroup<Object, Object> reportTypeOptionGroup = stepFrame.wizard.getComponent("reportTypeOptionGroup");
            if (reportTypeOptionGroup == null) {
                return;
            }
            reportTypeOptionGroup.setOptionsMap(getListedReportOptionsMap());
            reportTypeOptionGroup.setValue(ReportData.ReportType.SINGLE_ENTITY);
            reportTypeOptionGroup.addValueChangeListener(e -> {
                ReportData reportData = stepFrame.wizard.getItem();
                if (reportData != null) {
                    reportData.setReportType((ReportData.ReportType) e.getValue());
                }
            });
        }

        /** Caption to kind of every report kind the wizard makes. */
        protected Map<String, Object> getListedReportOptionsMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(stepFrame.wizard.getMessage("singleEntityReport"), ReportData.ReportType.SINGLE_ENTITY);
            result.put(stepFrame.wizard.getMessage("listOfEntitiesReport"), ReportData.ReportType.LIST_OF_ENTITIES);
            result.put(stepFrame.wizard.getMessage("listOfEntitiesReportWithQuery"), ReportData.ReportType.LIST_OF_ENTITIES_WITH_QUERY);
            return result;
        }
    }
}
