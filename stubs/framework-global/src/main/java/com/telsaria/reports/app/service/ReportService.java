/* Stand-in for the framework's global tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.app.service;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.reports.entity.Report;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.util.Map;

/** Runs reports in the middleware. */
public interface ReportService {

    String NAME = "report_ReportService";

    ReportOutputDocument createReport(Report report, Map<String, Object> params);

    ReportOutputDocument createReport(Report report, String templateCode, Map<String, Object> params);

    FileDescriptor createAndSaveReport(Report report, Map<String, Object> params, String fileName);
}
