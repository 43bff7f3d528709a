/*
 * Implements the shared TaskmanServiceAdapter for the GUI tier by forwarding each call unchanged
 * to the injected TaskmanService. Shared workflow action code can then ask about self-assignment,
 * assignment info and finish-by-initiator permission without depending on the service directly. It
 * holds no state of its own.
 */
package com.telsaria.thesis.gui.app.workflow.action;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.shared.workflow.action.TaskmanServiceAdapter;
import com.telsaria.workflow.core.global.AssignmentInfo;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_taskProcessActionsManagerTaskmanServiceAdapter")
public class GuiTaskmanServiceAdapter implements TaskmanServiceAdapter {

    @Inject
    protected TaskmanService taskmanService;

    @Override
    public boolean isSelfAssignedTask(Task task, User user) {
        return taskmanService.isSelfAssignedTask(task, user);
    }

    @Override
    public AssignmentInfo getAssignmentInfo(Task task) {
        return taskmanService.getAssignmentInfo(task);
    }

    @Override
    public boolean isFinishByInitiatorEnabled(Task task) {
        return taskmanService.isFinishByInitiatorEnabled(task);
    }
}
