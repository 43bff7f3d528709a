/*
 * Details step of the report wizard, marked as the first step. Its init handler offers only the
 * single-entity and list-of-entities report types.
 */
package com.telsaria.thesis.gui.report.wizard;

import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.gui.report.wizard.DetailsStepFrame;
import com.telsaria.reports.gui.report.wizard.ReportWizardCreator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Change DetailsStepFrame.
 *
 */
public class TsDetailsStepFrame extends DetailsStepFrame {

    public TsDetailsStepFrame(ReportWizardCreator wizard) {
        super(wizard);

        // Flags this frame as the wizard's first step.
        isFirst = true;
        initFrameHandler = new TsInitDetailsStepFrameHandler();
    }

    /**
     * Handler that offers only the single entity and list of entities report types.
     */
    protected class TsInitDetailsStepFrameHandler extends InitDetailsStepFrameHandler {
        protected TsInitDetailsStepFrameHandler() {
            super(TsDetailsStepFrame.this);
        }

        protected Map<String,Object> getListedReportOptionsMap() {
            // LinkedHashMap keeps insertion order, so the options show single entity first, then
            // list of entities. Keys are localized captions and values are the report types.
            Map<String, Object> result = new LinkedHashMap<>(3);

            result.put(wizard.getMessage("singleEntityReport"), ReportData.ReportType.SINGLE_ENTITY);
            result.put(wizard.getMessage("listOfEntitiesReport"), ReportData.ReportType.LIST_OF_ENTITIES);

            return result;
        }
    }
}
