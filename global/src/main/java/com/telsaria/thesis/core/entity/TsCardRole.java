/*
 * Persistent, system-level entity that extends the workflow CardRole as ts$CardRole with
 * discriminator 10 and is displayed by its code. It adds a persisted read-only flag, a transient
 * sort value, and copyFrom, which transfers assignment settings from another role.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.workflow.core.entity.CardRole;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity(name = "ts$CardRole")
@NamePattern("%s|code")
@Extends(CardRole.class)
@DiscriminatorValue("10")
@SystemLevel
public class TsCardRole extends CardRole {

    static final long serialVersionUID = -2822567445278737736L;

    @Column(name = "READONLY")
    protected Boolean readonly = false;

    /**
     * Transient, so it is never written to the database and stays null after loading until it is
     * set.
     */
    @Transient
    protected Integer innerSortOrder;

    public Boolean getReadonly() {
        return readonly;
    }

    public void setReadonly(Boolean editable) {
        this.readonly = editable;
    }

    public Integer getInnerSortOrder() {
        return innerSortOrder;
    }

    public void setInnerSortOrder(Integer innerSortOrder) {
        this.innerSortOrder = innerSortOrder;
    }

    /**
     * Copies each value through its setter; innerSortOrder is not copied. A null srcRole throws
     * NullPointerException on the first getter call.
     */
    public void copyFrom(TsCardRole srcRole) {
        setCode(srcRole.getCode());
        setProcRole(srcRole.getProcRole());
        setUser(srcRole.getUser());
        setDuration(srcRole.getDuration());
        setTimeUnit(srcRole.getTimeUnit());
        setNotifyByEmail(srcRole.getNotifyByEmail());
        setNotifyByCardInfo(srcRole.getNotifyByCardInfo());
        setSortOrder(srcRole.getSortOrder());
        setReadonly(srcRole.getReadonly());
    }
}
