/*
 * Report data source registered under NAME that turns parameters into row maps.
 */
package com.telsaria.thesis.core.app;

import java.util.List;
import java.util.Map;

public interface EmployeeLoadReport {
    String NAME = "thesis_EmployeeLoadReport";

    List<Map<String, Object>> assignmentsBand(Map<String, Object> params);
}
