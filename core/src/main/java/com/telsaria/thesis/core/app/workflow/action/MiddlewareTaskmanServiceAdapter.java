/*
 * Exposes three task checks of the shared TaskmanServiceAdapter interface on the middleware by
 * handing each call unchanged to the injected TaskWorker bean, which computes every result.
 */
package com.telsaria.thesis.core.app.workflow.action;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.shared.workflow.action.TaskmanServiceAdapter;
import com.telsaria.workflow.core.global.AssignmentInfo;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_taskProcessActionsManagerTaskmanServiceAdapter")
public class MiddlewareTaskmanServiceAdapter implements TaskmanServiceAdapter {

    @Inject
    protected TaskWorker taskWorker;

    @Override
    public boolean isSelfAssignedTask(Task task, User currentUser) {
        // No checks are added here; how a null task or user is treated is left to TaskWorker.
        return taskWorker.isSelfAssignedTask(task, currentUser);
    }

    @Override
    public AssignmentInfo getAssignmentInfo(Task task) {
        return taskWorker.getAssignmentInfo(task);
    }

    @Override
    public boolean isFinishByInitiatorEnabled(Task task) {
        return taskWorker.isFinishByInitiatorEnabled(task);
    }
}
