/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;

/** A template of a report: its code, file name, content and output type. Part of the report's structure. */
@MetaClass(name = "report$ReportTemplate")
public class ReportTemplate extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 1L;

    @MetaProperty
    protected Report report;

    @MetaProperty
    protected String code;

    @MetaProperty
    protected String name;

    @MetaProperty
    protected byte[] content;

    @MetaProperty
    protected Boolean custom = false;

    @MetaProperty
    protected ReportOutputType reportOutputType;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /** The template's file name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The extension of the file name (after the last dot), empty without one. */
    public String getExt() {
        return name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }

    public ReportOutputType getReportOutputType() {
        return reportOutputType;
    }

    public void setReportOutputType(ReportOutputType reportOutputType) {
        this.reportOutputType = reportOutputType;
    }
}
