/*
 * Service contract that checks whether the report with a given code is available to the current
 * user.
 */
package com.telsaria.thesis.core.app;

public interface ThesisReportService {
    String NAME = "thesis_ReportService";

    boolean isReportAvailableForCurrentUser(String code);
}
