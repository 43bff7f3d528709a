/* Stand-in for the framework (yarg), written from the project's callers; not the maker's code. */
package com.telsaria.yarg.structure;

import java.io.Serializable;

/** The output type of a made report; its id is the file extension. */
public class ReportOutputType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ReportOutputType xls = new ReportOutputType("xls");
    public static final ReportOutputType xlsx = new ReportOutputType("xlsx");
    public static final ReportOutputType doc = new ReportOutputType("doc");
    public static final ReportOutputType docx = new ReportOutputType("docx");
    public static final ReportOutputType pdf = new ReportOutputType("pdf");
    public static final ReportOutputType html = new ReportOutputType("html");

    private final String id;

    public ReportOutputType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReportOutputType && id.equals(((ReportOutputType) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
