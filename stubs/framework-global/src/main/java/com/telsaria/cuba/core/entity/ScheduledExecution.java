/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import java.util.Date;
import javax.persistence.*;
import javax.persistence.Entity;

/** One run of a scheduled task that logs its start or finish: the server, start and finish times and the result. */
@Entity(name = "sys$ScheduledExecution")
@Table(name = "SYS_SCHEDULED_EXECUTION")
public class ScheduledExecution extends BaseUuidEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_ID")
    protected ScheduledTask task;

    @Column(name = "SERVER")
    protected String server;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_TIME")
    protected Date startTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISH_TIME")
    protected Date finishTime;

    @Lob
    @Column(name = "RESULT")
    protected String result;

    public ScheduledTask getTask() {
        return task;
    }

    public void setTask(ScheduledTask task) {
        this.task = task;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
