/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui.report.run;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.ReportGuiManager;

import java.util.Map;

import javax.inject.Inject;

/** Asks for a report's input parameters ("printReportBtn", "cancel"), then prints the report with them. */
public class InputParametersWindow extends AbstractWindow {

    public static final String REPORT_PARAMETER = "report";

    @Inject
    protected Button printReportBtn;

    @Inject
    protected InputParametersFrame inputParametersFrame;

    protected Report report;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        report = (Report) params.get(REPORT_PARAMETER);
        if (report != null) {
            inputParametersFrame.setReport(report);
        }
    }

    public void printReport() {
        ReportGuiManager reportGuiManager = AppBeans.get(ReportGuiManager.NAME);
        reportGuiManager.printReport(report, inputParametersFrame.collectParameters());
    }

    public void cancel() {
        close(CLOSE_ACTION_ID);
    }
}
