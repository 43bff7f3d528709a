/* Stand-in for the framework (reports): the output types of a report template, written from the project's callers. */
package com.telsaria.reports.entity;

/** Output type of a report template. */
public enum ReportOutputType {
    XLS("xls"), DOC("doc"), PDF("pdf"), HTML("html");

    private final String id;

    ReportOutputType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
