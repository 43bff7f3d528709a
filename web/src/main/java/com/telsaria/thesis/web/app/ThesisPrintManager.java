/*
 * Adds report-printing entries to popup buttons on browse and editor screens, and runs the chosen
 * report against the table selection or the edited item. Each action reloads its report and asks a
 * ParamsHandler for a fresh parameter map. getReportParamsInfo sorts the report's input aliases
 * into flags, and print uses those flags to choose bulk printing, single printing, a notification
 * or the input-parameters dialog. When a document has several office-data addressees, one output
 * is rendered per addressee and all of them are offered for download as a single zip built by the
 * file service. Other public methods find a report by a localized name and print one entity or a
 * collection.
 */
package com.telsaria.thesis.web.app;

import com.google.common.base.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.export.SimpleFileDataProvider;
import com.telsaria.reports.app.service.ReportService;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportInputParameter;
import com.telsaria.reports.exception.ReportingException;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.reports.gui.ReportSecurityManager;
import com.telsaria.thesis.core.app.FileService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.web.ui.common.SaveEntityAction;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under NAME, so other code can look it up by that string.
 */
@Component(ThesisPrintManager.NAME)
public class ThesisPrintManager {

    /**
     * Writes error entries when a report cannot be found or is passed in as null.
     */
    private static Log log = LogFactory.getLog(ThesisPrintManager.class);

    /**
     * Supplies the parameter map for one report run and the metaclass of the entity the screen
     * shows. getParams is called at click time, so it reflects the screen's current state.
     */
    public interface ParamsHandler {
        Map<String, Object> getParams();
        MetaClass getEntityMetaClass();
    }

    public static final String NAME = "thesis_ThesisPrintManager";

    @Inject
    protected ReportGuiManager reportGuiManager;

    @Inject
    protected FileService fileService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected ReportService reportService;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected Messages messages;

    @Inject
    protected DataService dataService;

    @Inject
    protected ReportSecurityManager reportSecurityManager;

    /**
     * Alias matched against report input parameters for a single entity. The entities alias below
     * is the collection counterpart.
     */
    protected static final String ENTITY_ALIAS = "entity";
    protected static final String ENTITIES_ALIAS = "entities";
    /**
     * Internal flag the handlers put into the map. getReportParamsInfo removes it before the
     * report engine sees the map, but only when the report's input parameter list is non-null.
     */
    protected static final String HAS_SELECTED_ROWS_PARAM = "_hasSelectedRows_";

    /**
     * For each report allowed for windowId whose code is not in excludedReportCodes, adds one
     * action that prints it with the table's parameters. Visibility is recomputed after each added
     * action. If no report is added, the button's visibility is left untouched.
     */
    public void addReportActionToBrowse(@Nonnull PopupButton printButton, Table table, String windowId, @Nonnull List<String> excludedReportCodes) {
        ParamsHandler paramsHandler = createBrowseParamsHandler(table);
        List<Report> reports = loadReports(windowId);
        for (final Report report : reports) {
            if (excludedReportCodes.contains(report.getCode())) continue;
            // The action id is the report name lowercased, trimmed and transliterated, with spaces
            // turned into underscores.
            String actionId = WfUtils.Translit.toTranslit(report.getName().toLowerCase().trim()).replace(" ", "_");
            printButton.addAction(new AbstractAction(actionId) {
                @Override
                public void actionPerform(@Nonnull com.telsaria.cuba.gui.components.Component component) {
                    // Parameters are gathered here, at click time, so the current selection is
                    // used.
                    print(printButton, report, paramsHandler);
                }

                @Override
                public String getCaption() {
                    // Uses the localized name when there is one, otherwise the plain report name.
                    return report.getLocName() != null ? report.getLocName() : report.getName();
                }
            });
            displayReportButton(printButton);
        }
    }

    /**
     * Overridable factory, so a subclass can supply a different handler for browse screens.
     */
    protected ParamsHandler createBrowseParamsHandler(Table table) {
        return new BrowseParamsHandler(table);
    }

    /**
     * Builds parameters from a browse table's selection.
     */
    protected class BrowseParamsHandler implements ParamsHandler {

        protected Table table;

        public BrowseParamsHandler(Table table) {
            this.table = table;
        }

        @Override
        public Map<String, Object> getParams() {
            Map<String, Object> reportParams = new HashMap<>();
            Set<Entity> selectedEntities = table.getSelected();
            // With nothing selected, every row is loaded. The row limit is lifted (-1) and the
            // datasource refreshed, the items are copied, then the old limit is restored and
            // refreshed again so the table returns to its usual page. The entity alias stays unset
            // in this branch.
            if (CollectionUtils.isEmpty(selectedEntities)) {
                int maxResults = table.getDatasource().getMaxResults();
                table.getDatasource().setMaxResults(-1);
                table.getDatasource().refresh();
                // The copy must be taken before the second refresh replaces the datasource's
                // items.
                reportParams.put(ENTITIES_ALIAS, new ArrayList<>(table.getDatasource().getItems()));
                table.getDatasource().setMaxResults(maxResults);
                table.getDatasource().refresh();
            } else {
                // The entity alias gets the single selected row. The entities alias gets the whole
                // selected set, which may hold several rows.
                reportParams.put(ENTITY_ALIAS, table.getSingleSelected());
                reportParams.put(ENTITIES_ALIAS, selectedEntities);
            }
            // False when nothing was selected. getReportParamsInfo only considers bulk printing
            // when this is true.
            reportParams.put(HAS_SELECTED_ROWS_PARAM, CollectionUtils.isNotEmpty(selectedEntities));
            return reportParams;
        }

        @Override
        public MetaClass getEntityMetaClass() {
            // Null when the table has no datasource.
            return table.getDatasource() != null ? table.getDatasource().getMetaClass() : null;
        }
    }

    /**
     * Same as the browse variant, except each action is a SaveEntityAction. The editor is saved
     * first, using the localized caption and message, and printing happens only in
     * afterSaveEntity. The editor must be a LegacyFrame, or the cast fails.
     */
    public void addReportActionToEditor(@Nonnull PopupButton printButton, Window.Editor editor, String windowId, @Nonnull List<String> excludedReportCodes) {
        ParamsHandler paramsHandler = createEditorParamsHandler(editor);
        List<Report> reports = loadReports(windowId);
        for (final Report report : reports) {
            if (excludedReportCodes.contains(report.getCode())) continue;
            String actionId = WfUtils.Translit.toTranslit(report.getName().toLowerCase().trim()).replace(" ", "_");
            String messageCaption = messages.getMessage(getClass(), "saveData.caption");
            String messageText = messages.getMessage(getClass(), "saveData.msg");

            printButton.addAction(new SaveEntityAction(actionId, (com.telsaria.cuba.gui.screen.compatibility.LegacyFrame) editor, messageCaption, messageText) {
                @Override
                protected void afterSaveEntity() {
                    print(printButton, report, paramsHandler);
                }

                @Override
                public String getCaption() {
                    return report.getLocName() != null ? report.getLocName() : report.getName();
                }
            });
            displayReportButton(printButton);
        }
    }

    protected ParamsHandler createEditorParamsHandler(Window.Editor editor) {
        return new EditorParamsHandler(editor);
    }

    /**
     * Builds parameters from the editor's current item. No entities collection is supplied.
     */
    protected class EditorParamsHandler implements ParamsHandler{

        protected Window.Editor editor;

        public EditorParamsHandler(Window.Editor editor) {
            this.editor = editor;
        }

        @Override
        public Map<String, Object> getParams() {
            Map<String, Object> reportParams = new HashMap<>();
            reportParams.put(ENTITY_ALIAS, editor.getItem());
            // Always true here, yet bulk printing cannot happen for editors, because the entities
            // alias is never put into this map.
            reportParams.put(HAS_SELECTED_ROWS_PARAM, true);
            return reportParams;
        }

        @Override
        public MetaClass getEntityMetaClass() {
            // Finds the metaclass by reading the "datasource" attribute of the window's XML
            // descriptor and looking that id up in the editor's DsContext. Returns null when there
            // is no descriptor, no DsContext or no matching datasource.
            Window window = ComponentsHelper.getWindow(editor);
            if (window instanceof com.telsaria.cuba.gui.components.Component.HasXmlDescriptor) {
                Element windowXml = ((com.telsaria.cuba.gui.components.Component.HasXmlDescriptor) window).getXmlDescriptor();
                String dataSourceId = windowXml.attributeValue("datasource");
                Datasource datasource = null;
                if (editor.getDsContext() != null) {
                    datasource = editor.getDsContext().get(dataSourceId);
                }
                if (datasource != null) {
                    return datasource.getMetaClass();
                }
            }
            return null;
        }
    }

    /**
     * Loads every report with the minimal roles view. The security manager narrows the query to
     * reports permitted for windowId and the current or substituted user. A blank windowId throws
     * IllegalArgumentException.
     */
    public List<Report> loadReports(String windowId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(windowId), "Parameter 'windowId' is null or empty");
        LoadContext<Report> ctx = new LoadContext(Report.class).setView("with-roles-minimal");
        ctx.setQueryString("select r from report$Report r");
        reportSecurityManager.applySecurityPolicies(ctx, windowId,
                userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        return dataService.loadList(ctx);
    }

    /**
     * Called after each action is added, so the final visibility reflects all of the button's
     * actions.
     */
    public void displayReportButton(PopupButton button) {
        if (CollectionUtils.isEmpty(button.getActions())) { // hide button if no actions
            button.setVisible(false);
        } else { // show button if at least one action is enabled and visible
            boolean oneOrMoreActionIsActive = false;
            for (Action action : button.getActions()) {
                if (action.isEnabled() && action.isVisible())
                    oneOrMoreActionIsActive = true;
            }
            button.setVisible(oneOrMoreActionIsActive);
        }
    }

    /**
     * Reloads the report with the "report.edit" view so its input parameters are loaded. If the
     * report no longer exists, the user gets a notification instead.
     */
    public void print(PopupButton button, Report report, ParamsHandler paramsHandler) {
        LoadContext<Report> ctx = new LoadContext(Report.class);
        ctx.setView("report.edit");
        ctx.setId(report.getId());
        Report reloadedReport = dataService.load(ctx);
        if (reloadedReport == null){
            button.getFrame().showNotification(
                    messages.getMessage(ThesisPrintManager.class, "thesisPrintHelper.reportNotFound"),
                    Frame.NotificationType.HUMANIZED
            );
            return;
        }

        // A new map from the handler. getReportParamsInfo may remove the selected-rows flag from
        // it.
        Map<String, Object> params = paramsHandler.getParams();
        ReportParamsInfo reportParamsInfo = getReportParamsInfo(reloadedReport, params);
        if (reportParamsInfo.isParamsCorrect) {
            try {
                // Several selected rows and an "entity" parameter lead to bulkPrint, which renders
                // once per entity in the collection.
                if (reportParamsInfo.isMultiReport) {
                    reportGuiManager.bulkPrint(reloadedReport, "entity", (Collection) params.get(ENTITIES_ALIAS));
                } else if (!reportParamsInfo.isReportWithoutParams && !reportParamsInfo.isHaveEntitiesAlias && params.get(ENTITY_ALIAS) == null) {
                    // Reached when the report has parameters, none of them is "entities", and no
                    // single entity was supplied. Example: a browse with no selection and a report
                    // whose only parameter is "entity".
                    button.getFrame().showNotification(
                            messages.getMessage(ThesisPrintManager.class, "printEmptyEntityMessage"),
                            Frame.NotificationType.HUMANIZED
                    );
                } else if (reportParamsInfo.isHaveEntitiesAlias && params.get(ENTITIES_ALIAS) == null) {
                    // The report wants "entities" but the map has none, which is the editor case.
                    // The single item is wrapped in a one-element list. With no item at all, the
                    // user fills the parameters in the dialog.
                    if (params.get(ENTITY_ALIAS) != null) {
                        params.put(ENTITIES_ALIAS, Collections.singletonList(params.get(ENTITY_ALIAS)));
                        reportGuiManager.printReport(reloadedReport, params, null, null);
                    } else
                        button.getFrame().openWindow(
                                "report$inputParameters",
                                WindowManager.OpenType.DIALOG,
                                Collections.singletonMap("report", report)
                        );
                } else {
                    // Covers reports without parameters and cases where the needed aliases are
                    // already present.
                    reportGuiManager.printReport(reloadedReport, params, null, null);
                }
            } catch (ReportingException ex) {
                // A ReportingException from any branch gives a tray notification and then the
                // input dialog for the report as first passed in.
                button.getFrame().showNotification(
                        messages.getMessage(ThesisPrintManager.class, "printEntityTypeError"),
                        Frame.NotificationType.TRAY
                );
                button.getFrame().openWindow(
                        "report$inputParameters",
                        WindowManager.OpenType.DIALOG,
                        Collections.singletonMap("report", report)
                );
            }
        } else {
            // Some input alias is neither "entity" nor "entities", so the parameters cannot be
            // filled automatically.
            button.getFrame().openWindow(
                    "report$inputParameters",
                    WindowManager.OpenType.DIALOG,
                    Collections.singletonMap("report", report)
            );
        }
    }

    /**
     * Example: with parameters [entity] and three selected rows, hasSelectedRows is true and the
     * collection size is 3, so isMultiReport is set. With one selected row the size is 1, no flag
     * changes, and print takes the plain branch. With [entity, date], "date" clears
     * isParamsCorrect and ends the loop. A null parameter list leaves every default, including
     * isParamsCorrect true.
     */
    protected ReportParamsInfo getReportParamsInfo(Report report, Map<String, Object> params) {
        boolean isParamsCorrect = true;
        boolean isMultiReport = false;
        boolean isHaveEntitiesAlias = false;
        boolean isReportWithoutParams = false;
        List<ReportInputParameter> inputParameters = report.getInputParameters();
        if (inputParameters != null) {
            boolean hasSelectedRows = BooleanUtils.isTrue((Boolean) params.get(HAS_SELECTED_ROWS_PARAM));
            // This mutates the caller's map, so the internal flag is not passed on to the report.
            params.remove(HAS_SELECTED_ROWS_PARAM);
            // An empty list marks a report that takes no parameters. print uses this so it does
            // not demand an entity.
            isReportWithoutParams = inputParameters.isEmpty();
            for (ReportInputParameter inputParameter : inputParameters) {
                if (hasSelectedRows
                        && params.get(ENTITIES_ALIAS) != null
                        && ENTITY_ALIAS.equals(inputParameter.getAlias())
                        && ((Collection)params.get(ENTITIES_ALIAS)).size() > 1) {

                    isMultiReport = true;
                } else if (ENTITIES_ALIAS.equals(inputParameter.getAlias())) {
                    isHaveEntitiesAlias = true;
                } else if (!ENTITY_ALIAS.equals(inputParameter.getAlias())
                        && !ENTITIES_ALIAS.equals(inputParameter.getAlias())) {

                    isParamsCorrect = false;
                    break;
                }
            }
        }
        return new ReportParamsInfo(isParamsCorrect, isMultiReport, isHaveEntitiesAlias, isReportWithoutParams);
    }

    /**
     * Result of getReportParamsInfo, read directly by print.
     */
    protected class ReportParamsInfo {
        boolean isParamsCorrect;
        boolean isMultiReport;
        boolean isHaveEntitiesAlias;
        boolean isReportWithoutParams;

        public ReportParamsInfo(boolean isParamsCorrect, boolean isMultiReport, boolean isHaveEntitiesAlias, boolean isReportWithoutParams) {
            this.isParamsCorrect = isParamsCorrect;
            this.isMultiReport = isMultiReport;
            this.isHaveEntitiesAlias = isHaveEntitiesAlias;
            this.isReportWithoutParams = isReportWithoutParams;
        }
    }

    /**
     * The format "A4" selects the TemplateA4 template, a different folder-name key and different
     * line values. Any other format, null included, uses report$default. The four integers reach
     * the report as the parameters line1 to line4.
     */
    public void printEnvelope(Doc doc, String envelopeFormat) {
        String reportTitle = "report$default";
        String fileName = "envelopeFolderName";
        int line1 = 36;
        int line2 = 42;
        int line3 = 41;
        int line4 = 45;
        if ("A4".equals(envelopeFormat)) {
            reportTitle = "TemplateA4";
            fileName = "envelopeFolderNameA4";
            line1 = 45;
            line2 = 50;
            line3 = 44;
            line4 = 48;
        }
        String reportName = getLocalizedName("printEnvelopeReportName");

        // The report is found by its localized name. If it is missing, an error is logged and
        // nothing is printed.
        Report report = loadReport(reportName);
        if (report == null) {
            log.error("Report \"" + reportName + "\" not found");
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put(ENTITY_ALIAS, doc);
        params.put("line1", line1);
        params.put("line2", line2);
        params.put("line3", line3);
        params.put("line4", line4);

        List<DocOfficeDataAddressee> list = null;
        DocOfficeData docOfficeData = getDocOfficeData(doc);
        if (docOfficeData != null)
            list = docOfficeData.getDocOfficeDataAddressees();

        // With more than one addressee, one document is rendered per addressee and all are zipped.
        // Three addressees produce the names "N", "N (1)" and "N (2)", where N is the report name.
        // With zero or one addressee, or no office data, a single print runs without an addressee
        // parameter.
        if (list != null && list.size() > 1) {
            List<ReportOutputDocument> reports = new LinkedList<>();
            int i = 0;
            for (DocOfficeDataAddressee doda : list) {
                params.put("addressee", doda);
                // The map is copied for each document because the shared map's addressee is
                // overwritten on the next pass. The report is also looked up by name again for
                // each document.
                reports.add(createReport(loadReport(reportName), reportTitle, reportName + (i != 0 ? String.format(" (%s)", i) : ""), new HashMap<>(params)));
                i++;
            }
            String name;
            try {
                // The returned name is used as the file id for SimpleFileDataProvider, and null
                // means nothing is shown. A storage failure is rethrown unchecked.
                name = fileService.compressReport(reports);
            } catch (FileStorageException e) {
                throw new RuntimeException("Error compressing report", e);
            }

            if (name != null) {
                SimpleFileDataProvider provider = new SimpleFileDataProvider(name);
                String folderName = getLocalizedName(fileName);
                AppBeans.get(ExportDisplay.class).show(
                        provider,
                        folderName + ".zip",
                        ExportFormat.getByExtension("zip"));
            }
        } else {
            reportGuiManager.printReport(report, params, reportTitle, null);
        }
    }

    /**
     * An empty templateCode renders the default template. For the file name, a non-blank
     * defaultOutputFileName wins: for example "Letter (1)" with an output type whose id is "pdf"
     * gives "Letter (1).pdf". Otherwise the engine's name is kept, and if that is blank the report
     * name plus the type id is used.
     */
    public ReportOutputDocument createReport(Report report, String templateCode, String defaultOutputFileName, Map<String, Object> params) {
        ReportOutputDocument document;
        if (StringUtils.isEmpty(templateCode))
            document = reportService.createReport(report, params);
        else
            document = reportService.createReport(report, templateCode, params);
        // Set file name
        String documentName = document.getDocumentName();
        String outputType = document.getReportOutputType().getId();
        if (StringUtils.isNotBlank(defaultOutputFileName))
            document.setDocumentName(defaultOutputFileName + "." + outputType);
        else if (StringUtils.isBlank(documentName))
            document.setDocumentName(report.getName() + "." + outputType);
        return document;
    }

    /**
     * Loads the document's office data with the "edit" view, so its addressees are available.
     * Returns null when there is none.
     */
    protected DocOfficeData getDocOfficeData(Doc doc) {
        LoadContext<DocOfficeData> ctx = new LoadContext(DocOfficeData.class).setView("edit");
        ctx.setQueryString("select d from df$DocOfficeData d where d.doc.id = :doc")
                .setParameter("doc", doc);
        return dataService.load(ctx);
    }

    /**
     * A null report is logged and ignored. The reloaded copy is used only to read input aliases,
     * and printing uses the report as passed in.
     */
    public void printDoc(Doc doc, Report report) {
        if (report == null) {
            log.error("Report is null");
            return;
        }

        LoadContext<Report> ctx = new LoadContext(Report.class).setView("report.edit").setId(report.getId());
        Report reloadedReport = dataService.load(ctx);


        boolean isContainsEntitiesParam = false;
        boolean isContainsEntityParam = false;

        for (ReportInputParameter inputParameter : reloadedReport.getInputParameters()) {
            if (ENTITIES_ALIAS.equals(inputParameter.getAlias())) {
                isContainsEntitiesParam = true;
            }
            if (ENTITY_ALIAS.equals(inputParameter.getAlias())) {
                isContainsEntityParam = true;
            }
        }

        DefaultEntityConfig defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);
        Map<String, Object> params = new HashMap<>();

        // The entities list is added only when the report declares "entities" but not "entity".
        // The entity alias is always set.
        if (isContainsEntitiesParam && !isContainsEntityParam) {
            params.put(ENTITIES_ALIAS, Collections.singletonList(doc));
        }
        params.put(ENTITY_ALIAS, doc);

        // Only documents whose kind equals the configured default letter kind get per-addressee
        // handling.
        if (doc.getDocKind().equals(defaultEntityConfig.getDefaultLetterDocKind())) {
            List<DocOfficeDataAddressee> list = null;
            DocOfficeData docOfficeData = getDocOfficeData(doc);
            if (docOfficeData != null)
                list = docOfficeData.getDocOfficeDataAddressees();

            if (list != null && list.size() > 1) {
                List<ReportOutputDocument> reports = new LinkedList<>();

                // Newer addressees come first: when o1 was created before o2, the comparator
                // returns 1 and places o1 later. A pair with any null timestamp compares as equal.
                // The sort reorders the loaded list itself.
                list.sort((o1, o2) -> {
                    if (o1.getCreateTs() != null && o2.getCreateTs() != null) {
                        return o1.getCreateTs().before(o2.getCreateTs()) ? 1 : -1;
                    }
                    return 0;
                });

                int i = 0;
                for (DocOfficeDataAddressee doda : list) {
                    params.put("addressee", doda);
                    // Output names use the document category name plus an index suffix, as in
                    // printEnvelope.
                    reports.add(createReport(report, null, doc.getCategory().getName() + (i != 0 ? String.format(" (%s)", i) : ""), new HashMap<>(params)));
                    i++;
                }
                String name = null;
                try {
                    name = fileService.compressReport(reports);
                } catch (FileStorageException e) {
                    throw new RuntimeException("Error compressing report", e);
                }

                if (name != null) {
                    SimpleFileDataProvider provider = new SimpleFileDataProvider(name);
                    String folderName = doc.getCategory().getName();
                    AppBeans.get(ExportDisplay.class).show(
                            provider,
                            folderName + ".zip",
                            ExportFormat.getByExtension("zip"));
                }
            } else {
                // Exactly one non-null addressee is passed through. Otherwise an empty string is
                // passed, so the addressee parameter is always present for letters.
                params.put("addressee", list != null && list.size() == 1 && list.get(0) != null ?
                        list.get(0) : "");
                reportGuiManager.printReport(report, params, null, null);

            }
        } else {
            // A non-letter SimpleDoc gets an empty addressee, while other document types get no
            // addressee parameter.
            if (doc instanceof SimpleDoc) {
                params.put("addressee", "");
            }
            reportGuiManager.printReport(report, params, null, null);
        }
    }

    /**
     * Matches the report by exact name using the default view. Returns null when no report
     * matches.
     */
    public Report loadReport(String reportName) {
        LoadContext<Report> ctx = new LoadContext(Report.class);
        ctx.setQueryString("select r from report$Report r where r.name = :reportName")
                .setParameter("reportName", reportName);
        return dataService.load(ctx);
    }

    /**
     * reportCode is resolved to a report name through getLocalizedName before the lookup.
     */
    public void printReport(Entity entity, String reportCode) {
        Map<String, Object> params = new HashMap<>();
        params.put(ENTITY_ALIAS, entity);
        printReport(getLocalizedName(reportCode), params);
    }

    /**
     * entities must be non-empty, because iterator().next() throws NoSuchElementException on an
     * empty collection. More than one entity goes to bulkReport. A single entity is printed with
     * the entity alias.
     */
    public void printBulkReport(String reportCode, Collection<Entity> entities) {
        Map<String, Object> params = new HashMap<>();
        params.put(ENTITY_ALIAS, entities.iterator().next());
        if (entities.size() > 1)
            bulkReport(getLocalizedName(reportCode), entities);
        else
            printReport(getLocalizedName(reportCode), params);
    }

    protected void printReport(String reportName, Map<String, Object> params) {
        Report report = loadReport(reportName);
        if (report == null) {
            log.error("Report \"" + reportName + "\" not found");
            return;
        }
        reportGuiManager.printReport(report, params, null, null);
    }

    protected void bulkReport(String reportName, Collection entities) {
        Report report = loadReport(reportName);
        if (report == null) {
            log.error("Report \"" + reportName + "\" not found");
            return;
        }
        // Bulk printing binds each entity in turn to the "entity" alias.
        reportGuiManager.bulkPrint(report, "entity", entities);
    }

    /**
     * Two lookups: the message found for name is used as the key for a second lookup. For
     * "printEnvelopeReportName", that message's text becomes the key whose message is returned.
     */
    protected String getLocalizedName(String name) {
        return messages.getMessage(ThesisPrintManager.class, messages.getMessage(ThesisPrintManager.class, name));
    }
}
