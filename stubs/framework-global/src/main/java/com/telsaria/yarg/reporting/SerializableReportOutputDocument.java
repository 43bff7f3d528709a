/* Stand-in for the framework (yarg): a made report as the middleware hands it to a client tier, written from the
   project's callers; not the maker's code. */
package com.telsaria.yarg.reporting;

import com.telsaria.yarg.structure.ReportOutputType;

import java.io.Serializable;

/** The name, content and output type of a made report, sent over the wire. */
public class SerializableReportOutputDocument implements ReportOutputDocument, Serializable {

    private static final long serialVersionUID = 1L;

    protected String documentName;
    protected byte[] content;
    protected final ReportOutputType reportOutputType;

    public SerializableReportOutputDocument(ReportOutputDocument document) {
        this.documentName = document.getDocumentName();
        this.content = document.getContent();
        this.reportOutputType = document.getReportOutputType();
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
