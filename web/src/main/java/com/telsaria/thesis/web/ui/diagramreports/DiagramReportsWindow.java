/*
 * Lets the user pick a report whose default template produces chart output, enter its parameters
 * and see the result as a JSON chart inside chartBox. refreshLookupOptions fills the report
 * lookup. Its value-change listener reloads the chosen report, shows a parameter UI for it and
 * installs a matching action on the runReport button. Reports whose localized name is registered
 * in reportFrames get a dedicated DiagramReportParamFrame. Other reports with parameters get the
 * generic input-parameters dialog, and reports without parameters run with an empty map. Every run
 * ends in openChart.
 */
package com.telsaria.thesis.web.ui.diagramreports;

import com.google.gson.Gson;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.ScreenBuilders;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.reports.gui.ReportSecurityManager;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.gui.report.run.TsInputParametersWindow;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class DiagramReportsWindow extends AbstractWindow {
    /**
     * Matched against the default template's reportOutputType in refreshLookupOptions, so only
     * reports with this output type are offered.
     */
    protected static final Integer DIAGRAM_OUTPUT_TYPE = 70;

    /**
     * Chart "type" value for which openChart replaces the category axis settings.
     */
    protected static final String SERIAL_CHART = "serial";

    @Inject
    protected LookupPickerField<Report> reportsLookup;
    @Inject
    protected Button runReport;
    @Inject
    protected GroupBoxLayout chartBox;
    @Inject
    protected GroupBoxLayout paramGroupBox;
    @Inject
    protected Frame reportParamsFrame;
    @Inject
    protected DataService dataService;
    @Inject
    protected ReportGuiManager reportGuiManager;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected ReportSecurityManager reportSecurityManager;
    @Inject
    private UserSession userSession;
    @Inject
    protected ScreenBuilders screenBuilders;

    /**
     * Maps a report's localized name to the screen id of its dedicated parameter frame.
     * fillReportsFrame fills it, and reports whose name is absent fall back to the generic
     * input-parameters dialog.
     */
    protected final Map<String, String> reportFrames = new HashMap<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        chartBox.setStyleName(chartBox.getStyleName() + "chartbox");
        initReportsLookup();
    }

    private void initReportsLookup() {
        refreshLookupOptions();

        // The lookup's own "lookup" action is removed, so a report can be chosen only from the
        // loaded options list.
        reportsLookup.removeAction("lookup");
        // Administrators get a wizard action that opens the report wizard as a dialog and reloads
        // the options when it closes, so a new report appears without reopening the window. Other
        // users lose the "open" action instead.
        if (userSessionTools.isCurrentUserAdministrator()) {
            reportsLookup.addAction(new AbstractAction("wizard") {
                @Override
                public void actionPerform(Component component) {
                    Screen screen = screenBuilders.screen(DiagramReportsWindow.this)
                                    .withScreenId("report$Report.wizard")
                                    .withOpenMode(OpenMode.DIALOG)
                                    .build();
                    screen.addAfterCloseListener(event -> refreshLookupOptions());
                    screen.show();
                }

                @Override
                public String getIcon() {
                    return "icons/create.png";
                }
            });
        } else {
            Action openAction = reportsLookup.getAction("open");
            if (openAction != null) {
                reportsLookup.removeAction(openAction);
            }
        }

        // Must run before the listener is registered and before the auto-selection below, because
        // setting a value fires the listener, which reads reportFrames.
        fillReportsFrame();

        reportsLookup.addValueChangeListener(event -> {
            Report report = reportsLookup.getValue();
            if (report != null) {
                // The selected option was loaded with the "with-roles" view, so it is reloaded
                // with "report.edit" to get its input parameters before the parameter UI is
                // chosen.
                final Report finalReport = getDsContext().getDataSupplier().reload(report, "report.edit");
                if (finalReport.getInputParameters() != null && finalReport.getInputParameters().size() > 0) {
                    paramGroupBox.setVisible(true);

                    String reportName = finalReport.getLocName();
                    // The lookup is by localized name, so a dedicated frame is used only when the
                    // report's localized name equals one of the message texts put in by
                    // fillReportsFrame.
                    if (reportFrames.containsKey(reportName)) {
                        @SuppressWarnings("unchecked")
                        final DiagramReportParamFrame paramsWindow = (DiagramReportParamFrame) openFrame(reportParamsFrame,
                                reportFrames.get(reportName), Collections.<String, Object>singletonMap("report", finalReport));

                        // The action captures this frame and the reloaded report. On click it runs
                        // the report with the frame's parameters and passes the output through the
                        // frame's modifyJson before openChart.
                        runReport.setAction(new ItemTrackingAction("runReport") {
                            @Override
                            public void actionPerform(Component component) {
                                Report report = reportsLookup.getValue();
                                if (report != null) {
                                    Map<String, Object> params = paramsWindow.getReportParams();
                                    ReportOutputDocument reportResult = reportGuiManager.getReportResult(finalReport,
                                            params, null);
                                    String chartJson = paramsWindow.modifyJson(new String(reportResult.getContent()));
                                    openChart(chartJson);

                                }
                            }
                        });
                    } else {
                        // Reports with parameters but no dedicated frame use the generic
                        // input-parameters dialog. Its own print and cancel buttons are hidden, so
                        // the report is started from this window's runReport button.
                        final TsInputParametersWindow paramsWindow = (TsInputParametersWindow) openWindow("report$inputParameters",
                                WindowManager.OpenType.DIALOG, Collections.<String, Object>singletonMap("report", finalReport));

                        com.telsaria.cuba.gui.components.Component printReportBtn = paramsWindow.getComponent("printReportBtn");
                        if (printReportBtn != null) printReportBtn.setVisible(false);

                        com.telsaria.cuba.gui.components.Component cancel = paramsWindow.getComponent("cancel");
                        if (cancel != null) cancel.setVisible(false);

                        // Validates the dialog, collects its parameters and renders the output
                        // directly as a chart, with no modifyJson step. A validation failure shows
                        // a tray notification and runs nothing.
                        paramsWindow.setPrintReportHandler(() -> {
                            try {
                                paramsWindow.validate();
                                Map<String, Object> parameters = paramsWindow.collectParameters();
                                ReportOutputDocument reportResult = reportGuiManager.getReportResult(finalReport,
                                        parameters, null);
                                openChart(new String(reportResult.getContent()));
                            } catch (ValidationException e) {
                                showNotification(getMessage("validationFail.caption"),
                                        e.getLocalizedMessage(), NotificationType.TRAY);
                            }
                        });
                        initRunReportButton(paramsWindow);
                    }
                } else {
                    // With no input parameters the parameter box is hidden, and the button runs
                    // the report with an empty map.
                    paramGroupBox.setVisible(false);
                    initRunReportButton(null);
                }
            } else {
                // With nothing selected the previous runReport action stays installed. The
                // dedicated-frame and no-parameter actions check the lookup value and do nothing
                // when it is empty.
                paramGroupBox.setVisible(false);
            }
            // Any chart from an earlier selection is cleared on every value change, including when
            // the lookup is cleared.
            chartBox.removeAll();
        });

        // With exactly one available report it is selected at once, which fires the listener above
        // and prepares its parameter UI.
        if (reportsLookup.getOptionsList().size() == 1) {
            reportsLookup.setValue(reportsLookup.getOptionsList().get(0));
        }
    }

    /**
     * Registers the dedicated parameter frames. The keys are localized message texts, so two
     * messages with the same text would leave only the later frame id.
     */
    protected void fillReportsFrame() {
        String employeeWorkLoadReport = messages.getMessage(DiagramReportsWindow.class, "employeeWorkloadReport");
        String docOfficeReport = messages.getMessage(DiagramReportsWindow.class, "docOfficeReport");
        String incomeCorrespondenceReport = messages.getMessage(DiagramReportsWindow.class, "incomeCorrespondenceReport");

        // Add needed param frames here
        reportFrames.put(employeeWorkLoadReport, "thesis$WorkloadReportParamFrame");
        reportFrames.put(docOfficeReport, "thesis$DocOfficeReportParamFrame");
        reportFrames.put(incomeCorrespondenceReport, "thesis$IncomeCorrespondenceReportParamFrame");
    }

    /**
     * Loads up to 1000 distinct reports whose default template has DIAGRAM_OUTPUT_TYPE and
     * replaces the lookup's options with them. The report security policies for the current or
     * substituted user restrict the list. It is called at init and after the wizard closes.
     */
    private void refreshLookupOptions() {
        LoadContext<Report> ctx = new LoadContext<>(Report.class).setView("with-roles");

        ctx.setQueryString("select distinct r from report$Report r where r.defaultTemplate.reportOutputType = :outputType")
                .setParameter("outputType", DIAGRAM_OUTPUT_TYPE).setMaxResults(1000);

        reportSecurityManager.applySecurityPolicies(ctx, null, userSession.getCurrentOrSubstitutedUser());

        List<Report> reports = dataService.loadList(ctx);
        reportsLookup.setOptionsList(reports);
    }

    /**
     * Installs the runReport action. For the generic dialog the action delegates to its
     * printReport; when null is passed, it runs a report that has no parameters.
     */
    private void initRunReportButton(@Nullable TsInputParametersWindow inputParametersWindow) {
        if (inputParametersWindow != null) {
            runReport.setAction(new ItemTrackingAction("runReport") {
                @Override
                public void actionPerform(Component component) {
                    inputParametersWindow.printReport();
                }
            });
        } else {
            runReport.setAction(new ItemTrackingAction("runReport") {
                @Override
                public void actionPerform(Component component) {
                    Report report = reportsLookup.getValue();
                    if (report != null) {
                        // Reloaded with the "report.edit" view on every click, because the lookup
                        // options carry only the "with-roles" view.
                        Report finalReport = getDsContext().getDataSupplier().reload(report, "report.edit");
                        ReportOutputDocument reportResult = reportGuiManager.getReportResult(finalReport,
                                Collections.emptyMap(), null);
                        openChart(new String(reportResult.getContent()));
                    }
                }
            });
        }
    }

    /**
     * Parses the report output as JSON into a map, in which Gson yields nested maps, lists and
     * Double numbers. It adjusts serial charts and opens the result in a chart frame inside
     * chartBox, which is cleared first so only one chart shows.
     */
    protected void openChart(String chartJson) {
        chartBox.removeAll();
        Gson gson = new Gson();
        Map chart = gson.fromJson(chartJson, Map.class);

        if (SERIAL_CHART.equals(chart.get("type"))) {
            Map<String, Object> oldCategoryAxis = (Map) chart.get("categoryAxis");
            // The category axis is rebuilt rather than patched. Only its title is kept, and every
            // other original key is dropped in favour of the fixed grid colour, grid alpha and
            // label rotation values below.
            Map<Object, Object> categoryAxis = new HashMap<>();

            categoryAxis.put("title", oldCategoryAxis.get("title"));
            categoryAxis.put("gridColor", "#000");
            categoryAxis.put("gridAlpha", 0.1);
            categoryAxis.put("autoRotateCount", 5);
            categoryAxis.put("autoRotateAngle", 45);

            chart.put("categoryAxis", categoryAxis);
        }

        String newJson = gson.toJson(chart);
        if (newJson != null) {
            openFrame(chartBox, "chart$jsonChart", Collections.<String, Object>singletonMap("chartJson", newJson));
        }
    }
}
