/*
 * Action behind the band editor's view-edit button that lets the user edit an entity data set's
 * view through the report wizard's region editor. actionPerform turns the selected SINGLE or MULTI
 * data set into a report region over an entity tree and opens the region editor as a dialog. On
 * commit, onRegionEditorCommit converts the region back into a view and stores it only when it
 * differs from the data set's current view. If the report has a default template, the user is
 * asked whether generateAndAddNewReportTemplate should build a new template from every band's
 * entity data sets and make it the default.
 */
package com.telsaria.thesis.web.ui.report.edit.banddefinition;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.reports.app.EntityTree;
import com.telsaria.reports.app.service.ReportWizardService;
import com.telsaria.reports.entity.BandDefinition;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.ParameterType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.entity.wizard.TemplateFileType;
import com.telsaria.reports.exception.TemplateGenerationException;
import com.telsaria.reports.gui.definition.edit.EditViewAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class EditDataSetViewAction extends EditViewAction {

    /**
     * Services are looked up from the bean registry once, when the action is constructed.
     */
    protected ReportWizardService reportWizardService = AppBeans.get("report_ReportWizardService");
    protected Messages messages = AppBeans.get("cuba_Messages");
    protected Metadata metadata = AppBeans.get("cuba_Metadata");

    public EditDataSetViewAction(com.telsaria.reports.gui.definition.edit.BandDefinitionEditor bandDefinitionEditor) {
        super(bandDefinitionEditor);
    }

    @Override
    public void actionPerform(Component component) {
        Table dataSetTable = bandDefinitionEditor.getComponentNN("dataSets");
        // Nothing happens unless a single DataSet row is selected, it is SINGLE or MULTI, its
        // alias resolves to a meta class and a region can be built.
        if (dataSetTable.getSingleSelected() instanceof DataSet) {
            final DataSet dataSet = (DataSet) dataSetTable.getSingleSelected();

            if (dataSet != null
                    && (DataSetType.SINGLE == dataSet.getType() || DataSetType.MULTI == dataSet.getType())) {
                MetaClass forEntityTreeModelMetaClass = findMetaClassByAlias(dataSet);
                if (forEntityTreeModelMetaClass != null) {
                    final EntityTree entityTree = reportWizardService.buildEntityTree(forEntityTreeModelMetaClass);
                    ReportRegion reportRegion = dataSetToReportRegion(dataSet, entityTree);
                    if (reportRegion != null) {
                        // A region without a root properties node leaves the editor nothing to
                        // show, so the user gets the invalid-alias tray notice instead.
                        if (reportRegion.getRegionPropertiesRootNode() == null) {
                            bandDefinitionEditor.showNotification(
                                    getBandMessage("dataSet.entityAliasInvalid"),
                                    Frame.NotificationType.TRAY);
                        } else {
                            Map<String, Object> editorParams = new HashMap<>();
                            editorParams.put("asViewEditor", Boolean.TRUE);
                            editorParams.put("rootEntity", reportRegion.getRegionPropertiesRootNode());
                            editorParams.put("scalarOnly", Boolean.TRUE);

                            final Window.Editor regionEditor = bandDefinitionEditor.openEditor("report$Report.regionEditor", reportRegion,
                                    WindowManager.OpenType.DIALOG, editorParams, bandDefinitionEditor.getDsContext().get("dataSetsDs"));
                            // Only the commit action triggers the write-back; closing the dialog
                            // any other way leaves the data set's view untouched.
                            regionEditor.addListener(actionId -> {
                                if ("commit".equals(actionId)) {
                                    ReportRegion region = (ReportRegion) regionEditor.getItem();
                                    onRegionEditorCommit(region, entityTree, dataSet);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    protected void onRegionEditorCommit(ReportRegion region, final EntityTree entityTree, DataSet dataSet) {
        final View reportRegionView = reportRegionToView(entityTree, region);
        // An unchanged view is neither stored nor followed by the template question.
        if (isDifferenceView(reportRegionView, dataSet.getView())) {
            dataSet.setView(reportRegionView);

            Datasource<Report> reportDs = bandDefinitionEditor.getDsContext().getNN("reportDs");
            // The question is asked only when a default template exists, which
            // generateAndAddNewReportTemplate needs for its name, output type and extension.
            if (reportDs.getItem().getDefaultTemplate() != null) {
                bandDefinitionEditor.showOptionDialog(
                        getBandMessage("notifications.confirmPrintAllheader"),
                        getBandMessage("generateNewTemplate"),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        generateAndAddNewReportTemplate(entityTree);
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO)
                        }
                );
            }
        }
    }

    protected void generateAndAddNewReportTemplate(EntityTree entityTree) {
        Report report = (Report) bandDefinitionEditor.getDsContext().getNN("reportDs").getItem();

        ReportData reportData = metadata.create(ReportData.class);
        reportData.setName(report.getName());
        // Numbers the new file name by the current template count, replacing an existing "(n)"
        // before the first dot: with two templates, "invoice.docx" and "invoice(1).docx" both
        // become "invoice(2).docx".
        reportData.setTemplateFileName(report.getDefaultTemplate().getName().
                replaceFirst("(\\(\\d+\\))?\\.", "(" + report.getTemplates().size() + ").")
        );

        // List-of-entities when the first input parameter is an entity list; single-entity
        // otherwise, including when there are no input parameters.
        reportData.setReportType(
                !CollectionUtils.isEmpty(report.getInputParameters())
                        && ParameterType.ENTITY_LIST.equals(report.getInputParameters().get(0).getType())
                        ? ReportData.ReportType.LIST_OF_ENTITIES
                        : ReportData.ReportType.SINGLE_ENTITY
        );

        reportData.setOutputFileType(report.getDefaultTemplate().getReportOutputType());
        reportData.setGroup(report.getGroup());

        List<ReportRegion> regionList = new ArrayList<>();

        List<BandDefinition> bands = new ArrayList<>(
                ((CollectionDatasource) bandDefinitionEditor.getDsContext().getNN("treeDs")).getItems());

        // Bands are sorted by position so the regions follow the band order of the report.
        Collections.sort(bands, new Comparator<BandDefinition>() {
            @Override
            public int compare(BandDefinition o1, BandDefinition o2) {
                return o1.getPosition().compareTo(o2.getPosition());
            }
        });

        // Every SINGLE or MULTI data set of every band becomes a region, each built against the
        // entity tree of the data set that was edited.
        for (BandDefinition bandDefinition : bands) {
            for (DataSet dataSet : bandDefinition.getDataSets()) {
                if (DataSetType.SINGLE == dataSet.getType()
                        || DataSetType.MULTI == dataSet.getType()) {
                    ReportRegion reportRegion = dataSetToReportRegion(dataSet, entityTree);
                    reportRegion.setReportData(reportData);
                    reportRegion.setBandNameFromReport(bandDefinition.getName());
                    regionList.add(reportRegion);
                }
            }
        }

        reportData.setReportRegions(regionList);

        // Picks the type from the default template's extension, ignoring case: "html" gives HTML,
        // "xls" or "xlsx" gives XLSX, and anything else, such as "doc", gives DOCX. The cast
        // assumes the editor is this package's BandDefinitionEditor.
        TemplateFileType templateFileType = TemplateFileType.HTML.name().equals(report.getDefaultTemplate().getExt().toUpperCase())
                ? TemplateFileType.HTML
                : ((BandDefinitionEditor) bandDefinitionEditor).getXlsExts().contains(report.getDefaultTemplate().getExt().toUpperCase()) ?
                TemplateFileType.XLSX : TemplateFileType.DOCX;

        byte[] templateByteArray = null;
        try {
            templateByteArray = reportWizardService.generateTemplate(reportData, templateFileType);
        } catch (TemplateGenerationException e) {
            bandDefinitionEditor.showNotification(
                    getBandMessage("templateGenerationException"),
                    Frame.NotificationType.WARNING);
        }

        if (templateByteArray != null) {
            ReportTemplate reportTemplate = metadata.create(ReportTemplate.class);
            reportTemplate.setReport(report);
            // The code uses the template count before the new one is added, the same number put
            // into the file name.
            reportTemplate.setCode("Template_" + report.getTemplates().size());
            reportTemplate.setName(reportData.getTemplateFileName());
            reportTemplate.setContent(templateByteArray);
            reportTemplate.setCustom(false);
            reportTemplate.setReportOutputType(reportData.getOutputFileType());
            // The template goes into both the report's collection and the templates datasource so
            // the editor shows it, then becomes the default.
            report.getTemplates().add(reportTemplate);
            ((CollectionDatasource) bandDefinitionEditor.getDsContext().getNN("templatesDs")).addItem((Entity) reportTemplate);


            report.setDefaultTemplate(reportTemplate);
        }
    }


    /**
     * Compares two views property by property in their iteration order. A null view, a different
     * property count, a different name at the same position or a differing nested view makes them
     * different, so the same properties in another order count as a change.
     */
    protected boolean isDifferenceView(View view, View anotherView) {
        if (view == null || anotherView == null || (view.getProperties().size() != anotherView.getProperties().size())) {
            return true;
        }
        boolean isDifference = false;
        ViewProperty[] properties = new ViewProperty[view.getProperties().size()];
        view.getProperties().toArray(properties);

        ViewProperty[] anotherProperties = new ViewProperty[anotherView.getProperties().size()];
        anotherView.getProperties().toArray(anotherProperties);

        for (int i = 0; i < view.getProperties().size(); i++) {
            if (properties[i].getName().equals(anotherProperties[i].getName())) {
                // Recursion happens only when at least one side has a nested view; if just one
                // side has it, the recursive call sees a null and reports a difference.
                isDifference = (properties[i].getView() != null || anotherProperties[i].getView() != null)
                        && isDifferenceView(properties[i].getView(), anotherProperties[i].getView());
            } else {
                isDifference = true;
            }
            if (isDifference) {
                break;
            }
        }
        return isDifference;

    }

    /**
     * Resolves message keys in the band editor's messages pack.
     */
    protected String getBandMessage(String key) {
        return messages.getMessage(bandDefinitionEditor.getMessagesPack(), key);
    }
}
