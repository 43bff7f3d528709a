/*
 * Names the task queries used by task process actions: self-assignment for a user, the task's
 * assignment info, and whether its initiator may finish it.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.global.AssignmentInfo;

public interface TaskmanServiceAdapter {

    String NAME = "thesis_taskProcessActionsManagerTaskmanServiceAdapter";

    boolean isSelfAssignedTask(Task task, User user);

    AssignmentInfo getAssignmentInfo(Task task);

    boolean isFinishByInitiatorEnabled(Task card);
}
