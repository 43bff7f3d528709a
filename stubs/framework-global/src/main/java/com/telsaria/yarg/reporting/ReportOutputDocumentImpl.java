/* Stand-in for the framework (yarg): a report document as made, written from the project's callers. */
package com.telsaria.yarg.reporting;

import com.telsaria.yarg.structure.ReportOutputType;

import java.io.Serializable;

/** The name, content and output type of a made report (the middleware hands it to the client tiers). */
public class ReportOutputDocumentImpl implements ReportOutputDocument, Serializable {

    private static final long serialVersionUID = 1L;

    protected String documentName;
    protected byte[] content;
    protected final ReportOutputType reportOutputType;

    public ReportOutputDocumentImpl(String documentName, byte[] content, ReportOutputType reportOutputType) {
        this.documentName = documentName;
        this.content = content;
        this.reportOutputType = reportOutputType;
    }

    @Override
    public String getDocumentName() {
        return documentName;
    }

    @Override
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public ReportOutputType getReportOutputType() {
        return reportOutputType;
    }
}
