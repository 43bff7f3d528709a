/*
 * A persisted named action that belongs to a schedule task and has an action type. Both links load
 * lazily. Joined inheritance lets subclasses keep their own tables, told apart by an integer
 * discriminator column. This base type uses the value "00".
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * NamePattern shows an instance by its actionName.
 */
@Entity(name = "tm$ScheduleAction")
@Table(name = "TM_SCHEDULE_ACTION")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorValue("00")
@DiscriminatorColumn(name = "DISCRIMINATOR", discriminatorType = DiscriminatorType.INTEGER)
@NamePattern("%s|actionName")
@SystemLevel
public class ScheduleAction extends StandardEntity {

    private static final long serialVersionUID = -7189619505352428237L;

    @Column(name = "ACTION_NAME")
    protected String actionName;

    /**
     * Because of lazy loading, this reference needs an open persistence context, or must be
     * fetched with the entity, before its fields are read.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCHEDULE_TASK_ID")
    protected ScheduleTask scheduleTask;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCHEDULE_ACTION_TYPE_ID")
    protected ScheduleActionType type;

    public ScheduleTask getScheduleTask() {
        return scheduleTask;
    }

    public void setScheduleTask(ScheduleTask scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    public ScheduleActionType getType() {
        return type;
    }

    public void setType(ScheduleActionType type) {
        this.type = type;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * As a meta property, this exposes actionName under the name "name" without adding a column.
     */
    @MetaProperty
    public String getName() {
        return actionName;
    }

}
