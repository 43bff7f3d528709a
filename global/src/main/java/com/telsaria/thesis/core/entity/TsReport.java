/*
 * Report entity extension with discriminator "10" that adds an overwriteByInit flag, starting as
 * true. It exposes soft-delete accessors over the deleteTs and deletedBy fields inherited from
 * Report. A report counts as deleted exactly when deleteTs is set.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.reports.entity.Report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Extends(Report.class)
@Entity(name = "ts$Report")
@NamePattern("%s|locName,name,localeNames")
@DiscriminatorValue("10")
@EnableRestore
public class TsReport extends Report implements SoftDelete {

    static final long serialVersionUID = 5560801924219962255L;

    @Column(name = "OVERWRITE_BY_INIT")
    private Boolean overwriteByInit = true;


    public Boolean getOverwriteByInit() {
        return overwriteByInit;
    }

    public void setOverwriteByInit(Boolean overwriteByInit) {
        this.overwriteByInit = overwriteByInit;
    }

    @Override
    public Date getDeleteTs() {
        return deleteTs;
    }

    public void setDeleteTs(Date deleteTs) {
        this.deleteTs = deleteTs;
    }

    @Override
    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    @Override
    public Boolean isDeleted() {
        // Derived from the timestamp alone, so a deletedBy value without deleteTs does not mark
        // the report deleted, and setting deleteTs back to null undeletes it.
        return deleteTs != null;
    }
}
