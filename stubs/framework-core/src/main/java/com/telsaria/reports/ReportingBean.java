/* Stand-in for the framework (reports core tier): the run of a report, written from the project's callers. */
package com.telsaria.reports;

import com.telsaria.reports.converter.XStreamConverter;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportRunParams;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.libintegration.CubaReporting;
import com.telsaria.yarg.exception.ReportFormattingException;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.HashMap;

/**
 * Runs reports: the run's template (else the report's default one, else its only one) is filled with the bands
 * the reporting engine loads for the run's parameters.
 */
public class ReportingBean {

    /** Reads and writes the report's XML form. */
    protected XStreamConverter xStreamConverter;

    protected CubaReporting reporting = new CubaReporting();

    public ReportingBean() {
        xStreamConverter = new XStreamConverter();
    }

    /** The engine configured in the application (a subclass with its own loaders), where one is. */
    @Autowired(required = false)
    public void setReporting(CubaReporting reporting) {
        this.reporting = reporting;
    }

    protected ReportOutputDocument createReportDocument(ReportRunParams reportRunParams) {
        Report report = reportRunParams.getReport();
        ReportTemplate template = reportRunParams.getReportTemplate();
        if (template == null) {
            template = report.getDefaultTemplate();
        }
        if (template == null && report.getTemplates().size() == 1) {
            template = report.getTemplates().get(0);
        }
        if (template == null) {
            throw new ReportFormattingException("No template to run report " + report.getName());
        }
        return reporting.runReport(report, template, new HashMap<>(reportRunParams.getParams()));
    }
}
