/* Stand-in for the framework (yarg), written from the project's callers; not the maker's code. */
package com.telsaria.yarg.reporting;

/** A report as made: its name, its content and the output type. */
public interface ReportOutputDocument {

    String getDocumentName();

    byte[] getContent();

    com.telsaria.yarg.structure.ReportOutputType getReportOutputType();

    void setDocumentName(String documentName);

    void setContent(byte[] content);
}
