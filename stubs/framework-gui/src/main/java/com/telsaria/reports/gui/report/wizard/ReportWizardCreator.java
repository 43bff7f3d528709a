/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.reports.app.service.ReportWizardService;
import com.telsaria.reports.entity.BandDefinition;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.entity.wizard.TemplateFileType;
import com.telsaria.reports.exception.TemplateGenerationException;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The report wizard: steps (details, regions, save) walked by "fwd"/"bwd"; saving makes a report of the
 * wizard's data with a generated default template and a band per region, and commits it.
 */
public class ReportWizardCreator extends AbstractEditor<ReportData> {

    @Inject
    protected Table<ReportRegion> regionsTable;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ReportWizardService reportWizardService;

    protected StepFrame detailsStepFrame;
    protected StepFrame regionsStepFrame;
    protected StepFrame saveStepFrame;
    protected List<StepFrame> stepFrames;
    protected int currentStep;
    protected ReportData reportData;
    protected Report lastGeneratedReport;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        reportData = metadata.create(ReportData.class);
        reportData.setReportType(ReportData.ReportType.SINGLE_ENTITY);
        stepFrames = getStepFrames();
        for (StepFrame stepFrame : stepFrames) {
            stepFrame.initFrame();
            stepFrame.beforeHide();
        }
        addAction(new AbstractAction("fwd") {
            @Override
            public void actionPerform(Component component) {
                showStep(currentStep + 1);
            }
        });
        addAction(new AbstractAction("bwd") {
            @Override
            public void actionPerform(Component component) {
                showStep(currentStep - 1);
            }
        });
        showStep(0);
    }

    /** The steps, in order. */
    protected List<StepFrame> getStepFrames() {
        detailsStepFrame = new DetailsStepFrame(this);
        regionsStepFrame = new RegionsStepFrame(this);
        saveStepFrame = new SaveStepFrame(this);
        return Arrays.asList(detailsStepFrame, regionsStepFrame, saveStepFrame);
    }

    protected void showStep(int index) {
        if (index < 0 || index >= stepFrames.size()) {
            return;
        }
        stepFrames.get(currentStep).beforeHide();
        currentStep = index;
        stepFrames.get(index).beforeShow();
    }

    @Override
    public ReportData getItem() {
        ReportData item = super.getItem();
        return item != null ? item : reportData;
    }

    /** Makes the report of the wizard's data (template from the report wizard service) and commits it. */
    protected void saveReport() {
        ReportData data = getItem();
        byte[] templateContent;
        try {
            templateContent = reportWizardService.generateTemplate(data, TemplateFileType.DOCX);
        } catch (TemplateGenerationException e) {
            showNotification(getMessage("templateGenerationException"), NotificationType.WARNING);
            return;
        }
        Report report = metadata.create(Report.class);
        report.setName(data.getName());
        report.setGroup(data.getGroup());

        ReportTemplate template = metadata.create(ReportTemplate.class);
        template.setReport(report);
        template.setCode("DEFAULT");
        template.setName(data.getTemplateFileName());
        template.setContent(templateContent);
        template.setReportOutputType(data.getOutputFileType());
        report.getTemplates().add(template);
        report.setDefaultTemplate(template);

        int position = 0;
        for (ReportRegion region : data.getReportRegions()) {
            BandDefinition band = metadata.create(BandDefinition.class);
            band.setReport(report);
            band.setName(region.getBandNameFromReport() != null ? region.getBandNameFromReport() : "Band" + (position + 1));
            band.setPosition(position++);
            DataSet dataSet = metadata.create(DataSet.class);
            dataSet.setName(band.getName());
            dataSet.setBandDefinition(band);
            dataSet.setType(Boolean.TRUE.equals(region.getIsTabulatedRegion()) ? DataSetType.MULTI : DataSetType.SINGLE);
            band.getDataSets().add(dataSet);
            report.getBands().add(band);
        }
        lastGeneratedReport = getDsContext().getDataSupplier().commit(report);
        close(COMMIT_ACTION_ID);
    }
}
