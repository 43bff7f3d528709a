/* Stand-in for the framework's reports GUI (report wizard), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.wizard;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.reports.app.EntityTreeNode;
import com.telsaria.reports.app.service.ReportWizardService;
import com.telsaria.reports.entity.BandDefinition;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.ParameterType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportInputParameter;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.entity.wizard.RegionProperty;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.entity.wizard.TemplateFileType;
import com.telsaria.reports.exception.TemplateGenerationException;
import com.telsaria.reports.gui.report.wizard.step.StepFrame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * The report wizard: steps (details, regions, save) walked by "fwd"/"bwd". The details step names the report
 * ("reportName") and its entity ("entity", a persistent entity); "regionsTable.addRegion" adds a region printing the
 * entity's own properties (a table of them for a list of entities); saving makes a report of the wizard's data with
 * a generated default template ("outputFileName"), an input parameter for the entity ("entity") or the entities
 * ("entities"), a band per region reading it, and commits it.
 */
public class ReportWizardCreator extends AbstractEditor<ReportData> {

    @Inject
    protected Table<ReportRegion> regionsTable;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MessageTools messageTools;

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
        LookupField<MetaClass> entity = getComponent("entity");
        if (entity != null) {
            Map<String, MetaClass> entities = new TreeMap<>();
            for (MetaClass metaClass : metadata.getSession().getClasses()) {
                if (metadata.getTools().isPersistent(metaClass) && !metadata.getTools().isSystemLevel(metaClass)) {
                    entities.put(messageTools.getDetailedEntityCaption(metaClass), metaClass);
                }
            }
            entity.setOptionsMap(entities);
        }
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
        regionsTable.addAction(new AbstractAction("addRegion") {
            @Override
            public void actionPerform(Component component) {
                addRegion();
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

    /** The entity chosen in the details step. */
    protected MetaClass getEntityMetaClass() {
        LookupField<MetaClass> entity = getComponent("entity");
        return entity == null ? null : entity.getValue();
    }

    /** A region over the chosen entity printing its own (not reference, not system) properties. */
    protected void addRegion() {
        // This stub builds the region on the spot from every property of the chosen entity that is
        // neither a system property nor a reference (a property whose range is a class). The
        // framework's wizard instead opens a region editor, where the properties are picked from
        // the entity's tree.
        MetaClass metaClass = getEntityMetaClass();
        if (metaClass == null) {
            showNotification(getMessage("entityRequired"), NotificationType.WARNING);
            return;
        }
        EntityTreeNode root = metadata.create(EntityTreeNode.class);
        root.setName(metaClass.getName());
        root.setLocalizedName(messageTools.getEntityCaption(metaClass));
        root.setWrappedMetaClass(metaClass);
        ReportRegion region = metadata.create(ReportRegion.class);
        region.setReportData(getItem());
        region.setIsTabulatedRegion(getItem().getReportType() != ReportData.ReportType.SINGLE_ENTITY);
        region.setOrderNum((long) getItem().getReportRegions().size() + 1);
        region.setRegionPropertiesRootNode(root);
        for (MetaProperty property : metaClass.getProperties()) {
            if (metadata.getTools().isSystem(property) || property.getRange().isClass()) {
                continue;
            }
            EntityTreeNode node = metadata.create(EntityTreeNode.class);
            node.setName(property.getName());
            node.setLocalizedName(messageTools.getPropertyCaption(metaClass, property.getName()));
            node.setWrappedMetaProperty(property);
            node.setParent(root);
            root.getChildren().add(node);
            RegionProperty regionProperty = metadata.create(RegionProperty.class);
            regionProperty.setEntityTreeNode(node);
            regionProperty.setOrderNum((long) region.getRegionProperties().size() + 1);
            region.getRegionProperties().add(regionProperty);
        }
        getItem().getReportRegions().add(region);
        ((CollectionDatasource<ReportRegion, ?>) regionsTable.getDatasource()).includeItem(region);
        // the new region is chosen and the table focused: a table that takes the focus on a click's mouse-down scrolls
        // its tall row into view, and the click (TsRegionsStepFrame's, which chooses a region) is lost
        regionsTable.requestFocus(region, null);
    }

    /** Makes the report of the wizard's data (template from the report wizard service) and commits it. */
    protected void saveReport() {
        ReportData data = getItem();
        MetaClass metaClass = getEntityMetaClass();
        TextField<String> reportName = getComponent("reportName");
        data.setName(reportName == null ? data.getName() : reportName.getValue());
        TextField<String> outputFileName = getComponent("outputFileName");
        data.setTemplateFileName(outputFileName == null || outputFileName.getValue() == null
                ? data.getName() + ".docx" : outputFileName.getValue());
        if (metaClass == null || data.getName() == null || data.getReportRegions().isEmpty()) {
            showNotification(getMessage("reportDataRequired"), NotificationType.WARNING);
            return;
        }
        byte[] templateContent;
        try {
            // This stub always generates a DOCX template, and the ".docx" default file name above
            // matches it. The framework's wizard generates the template in the file type chosen on
            // the save step.
            templateContent = reportWizardService.generateTemplate(data, TemplateFileType.DOCX);
        } catch (TemplateGenerationException e) {
            showNotification(getMessage("templateGenerationException"), NotificationType.WARNING);
            return;
        }
        // This stub assembles the report here: its default template, one entity or entity-list
        // parameter, and a band with one data set per region. The framework's wizard has the
        // report wizard service turn the wizard's data into the report.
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

        boolean list = data.getReportType() != ReportData.ReportType.SINGLE_ENTITY;
        ReportInputParameter parameter = metadata.create(ReportInputParameter.class);
        parameter.setReport(report);
        parameter.setAlias(list ? "entities" : "entity");
        parameter.setType(list ? ParameterType.ENTITY_LIST : ParameterType.ENTITY);
        parameter.setEntityMetaClass(metaClass.getName());
        report.getInputParameters().add(parameter);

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
            dataSet.setEntityParamName("entity");
            dataSet.setListEntitiesParamName("entities");
            View view = new View(metaClass.getJavaClass());
            for (RegionProperty property : region.getRegionProperties()) {
                view.addProperty(property.getEntityTreeNode().getName());
            }
            dataSet.setView(view);
            band.getDataSets().add(dataSet);
            report.getBands().add(band);
        }
        lastGeneratedReport = getDsContext().getDataSupplier().commit(report);
        close(COMMIT_ACTION_ID);
    }
}
