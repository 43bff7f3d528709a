/* Stand-in for the framework (reports core tier), written from the project's callers; not the maker's code. */
package com.telsaria.reports;

import com.telsaria.reports.entity.Report;

import java.util.Collection;

/** Reports: import and export as zip, conversion to and from their XML form. */
public interface ReportingApi {

    String NAME = "report_ReportingApi";

    Collection<Report> importReports(byte[] zipBytes);

    byte[] exportReports(Collection<Report> reports);

    Report convertToReport(String xml);

    String convertToString(Report report);
}
