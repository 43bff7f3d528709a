package com.telsaria.thesis.core.entity;

import com.telsaria.workflow.core.entity.Attachment;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A file attached to a task group; the tasks started from the group can take copies of it.
 */
@Entity(name = "tm$TaskGroupAttachment")
@DiscriminatorValue("K")
public class TaskGroupAttachment extends Attachment {

    private static final long serialVersionUID = -3317706262735498162L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_GROUP_ID")
    protected TaskGroup taskGroup;

    public TaskGroup getTaskGroup() {
        return taskGroup;
    }

    public void setTaskGroup(TaskGroup taskGroup) {
        this.taskGroup = taskGroup;
    }
}
