/*
 * Maps a kind of schedule action that refers to a task pattern, holds an optional script with an
 * on/off flag and a notify flag, and belongs to an organization. It is a JPA subclass of
 * ScheduleAction whose own columns sit in a separate table joined on the parent's key. Its display
 * name comes from the linked task pattern.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.thesis.core.entity.schedule.ScheduleAction;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Rows join to the parent table through SCHEDULE_ACTION_ID equal to ID, and discriminator value
 * "10" tells the persistence layer to load a row as this subclass.
 */
@Entity(name = "tm$StartTaskScheduleAction")
@Table(name = "TM_START_TASK_SCHEDULE_ACTION")
@PrimaryKeyJoinColumn(name = "SCHEDULE_ACTION_ID", referencedColumnName = "ID")
@DiscriminatorValue("10")
@NamePattern("%s|taskPattern")
@Listeners("thesis_BelongOrganizationEntityListener")
@SystemLevel
public class StartTaskScheduleAction extends ScheduleAction implements BelongOrganization {

    /**
     * With DENY on the inverse side, deleting a TaskPattern that this action still refers to is
     * refused instead of leaving a dangling reference.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_PATTERN_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected TaskPattern taskPattern;

    /**
     * Stored as a large object with a declared length of 100000 characters.
     */
    @Lob
    @Column(name = "SCRIPT", length = 100000)
    protected String script;

    /**
     * Both flags start as false, so new rows store false instead of null unless a setter passes
     * null.
     */
    @Column(name = "SCRIPT_ENABLED")
    protected Boolean scriptEnabled = false;

    @Column(name = "NOTIFY_INITIATOR")
    protected Boolean notifyInitiator = false;
    
    /**
     * Loaded lazily, and no delete policy is declared for it, unlike taskPattern.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    public TaskPattern getTaskPattern() {
        return taskPattern;
    }

    public void setTaskPattern(TaskPattern taskPattern) {
        this.taskPattern = taskPattern;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Boolean getNotifyInitiator() {
        return notifyInitiator;
    }

    public void setNotifyInitiator(Boolean notifyInitiator) {
        this.notifyInitiator = notifyInitiator;
    }

    public Boolean getScriptEnabled() {
        return scriptEnabled;
    }

    public void setScriptEnabled(Boolean scriptEnabled) {
        this.scriptEnabled = scriptEnabled;
    }

    @Override
    public String getName() {
        // Returns an empty string rather than null when no pattern is set; with a pattern, it
        // returns that pattern's instance name.
        return taskPattern == null ? "" : taskPattern.getInstanceName();
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
