/* Stand-in for the framework (reports core tier): what a report run is given, written from the project's callers. */
package com.telsaria.reports.entity;

import java.util.HashMap;
import java.util.Map;

/** The report to run, the template to fill (none: the report's default one) and the input parameters by alias. */
public class ReportRunParams {

    protected Report report;
    protected ReportTemplate reportTemplate;
    protected Map<String, Object> params = new HashMap<>();

    public Report getReport() {
        return report;
    }

    public ReportRunParams setReport(Report report) {
        this.report = report;
        return this;
    }

    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public ReportRunParams setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public ReportRunParams setParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }
}
