/*
 * JPA entity that ties one report to one document kind, stored in DF_DOC_KIND_REPORT_REPORT. It is
 * soft-deletable: a row counts as deleted once its deletion timestamp is set, rather than being
 * removed from the table.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.reports.entity.Report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Связка с сущностью Report фреймворка отчетов.
 * Добавлено поле категория для возможности задавать для конкретного вида документа конкретный отчет.
 */

@Table(name = "DF_DOC_KIND_REPORT_REPORT")
@Entity(name = "df$DocKindReportReport")
public class DocKindReport extends BaseCreatableUuidEntity implements SoftDelete {

    private static final long serialVersionUID = -5272199668807960763L;

    /**
     * Mandatory and lazily fetched, so the report must be set before saving, and reading it later
     * needs a loaded view or an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "REPORT_ID")
    protected Report report;

    /**
     * Mandatory like report; this is the document kind the report is offered for.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "CATEGORY_ID")
    protected DocKind category;

    /**
     * Null means the row is live; any non-null value marks it soft-deleted.
     */
    @Column(name = "DELETE_TS")
    protected Date deleteTs;

    @Column(name = "DELETED_BY", length = 50)
    protected String deletedBy;

    /**
     * Derived only from deleteTs; deletedBy is not consulted, so a row with deletedBy set but
     * deleteTs null still reports false.
     */
    @Override
    public Boolean isDeleted() {
        return deleteTs != null;
    }

    public Date getDeleteTs() {
        return deleteTs;
    }

    public void setDeleteTs(Date deleteTs) {
        this.deleteTs = deleteTs;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public DocKind getCategory() {
        return category;
    }

    public void setCategory(DocKind category) {
        this.category = category;
    }

}
