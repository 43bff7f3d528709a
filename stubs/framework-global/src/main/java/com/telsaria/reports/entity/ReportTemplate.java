/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.cuba.core.entity.BaseUuidEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A template of a report: its code, file name, content and output type. Part of the report's structure (its XML);
 * a report's default template is also stored in its row, where queries read it (r.defaultTemplate.reportOutputType).
 */
@Entity(name = "report$ReportTemplate")
@Table(name = "REPORT_TEMPLATE")
public class ReportTemplate extends BaseUuidEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "REPORT_ID")
    protected Report report;

    @Column(name = "CODE", length = 50)
    protected String code;

    @Column(name = "NAME", length = 500)
    protected String name;

    @Lob
    @Column(name = "CONTENT")
    protected byte[] content;

    @Column(name = "CUSTOM")
    protected Boolean custom = false;

    /** The output type's ordinal (a query compares it with a number). */
    @Column(name = "OUTPUT_TYPE")
    protected Integer reportOutputType;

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
        return reportOutputType == null ? null : ReportOutputType.values()[reportOutputType];
    }

    public void setReportOutputType(ReportOutputType reportOutputType) {
        this.reportOutputType = reportOutputType == null ? null : reportOutputType.ordinal();
    }
}
