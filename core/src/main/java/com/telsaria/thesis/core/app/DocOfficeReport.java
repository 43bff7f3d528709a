/*
 * Contract for building a report as a list of rows, each row a map of named values.
 */
package com.telsaria.thesis.core.app;

import java.util.List;
import java.util.Map;

public interface DocOfficeReport {

    String NAME = "thesis_DocOfficeReport";

    List<Map<String, Object>> createReport(Map<String, Object> params);
}
