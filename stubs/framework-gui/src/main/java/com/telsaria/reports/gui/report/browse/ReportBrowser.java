/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.browse;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;
import com.telsaria.reports.gui.report.run.InputParametersWindow;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

/**
 * The list of reports: "runReport" runs the selected report (asking for its input parameters where it has any,
 * "report$inputParameters"), "wizard" makes a new report with the report wizard ("report$Report.wizard").
 */
public class ReportBrowser extends AbstractLookup {

    @Inject
    protected Table<Report> reportsTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        reportsTable.addAction(new ItemTrackingAction(reportsTable, "runReport") {
            @Override
            public void actionPerform(Component component) {
                Report report = getDsContext().getDataSupplier().reload(reportsTable.getSingleSelected(), "report.edit");
                if (report.getInputParameters().isEmpty()) {
                    AppBeans.<ReportGuiManager>get(ReportGuiManager.NAME).printReport(report, Collections.emptyMap());
                } else {
                    openWindow("report$inputParameters", WindowManager.OpenType.DIALOG,
                            Collections.singletonMap(InputParametersWindow.REPORT_PARAMETER, report));
                }
            }
        });
        reportsTable.addAction(new AbstractAction("wizard") {
            @Override
            public void actionPerform(Component component) {
                Window wizard = openWindow("report$Report.wizard", WindowManager.OpenType.DIALOG);
                wizard.addCloseListener(actionId -> reportsTable.getDatasource().refresh());
            }
        });
    }
}
