package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collection;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

@ManagedBean(TaskProcessActionsManager.NAME)
public class TaskProcessActionsManager<T extends Task>
        extends DefaultCardProcessActionsManager<T> {

    public static final String NAME = "ts_taskProcessActionsManager";

    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected TaskmanServiceAdapter taskmanServiceAdapter;

    @Override
    public List<String> getVisibleActions(T task, Collection<AssignmentInfo> assignmentInfos) {
        List<String> visibleActions = super.getVisibleActions(task, assignmentInfos);

        String state = task.getState();
        // Strips the first and last character of the state, e.g. ",Assigned," becomes "Assigned",
        // to build names like "Assigned.Reassign". A state shorter than two characters would
        // throw.
        state = state != null ? state.substring(1, state.length() - 1) : "";

        boolean isSelfAssignedTask = taskmanServiceAdapter.isSelfAssignedTask(task,
                userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        // A task the current user assigned to themselves has no "NotCompleted" action.
        if (isSelfAssignedTask) {
            visibleActions.remove("Assigned.NotCompleted");
            visibleActions.remove("InWork.NotCompleted");
        }

        // Only an explicit false hides Refuse; null keeps it.
        if (BooleanUtils.isFalse(task.getRefuseEnabled())) {
            visibleActions.remove("Assigned.Refuse");
            visibleActions.remove("InWork.Refuse");
        }

        // Reassign by initiator is always hidden on this form.
        visibleActions.remove("Assigned.ReassignByInitiator");
        visibleActions.remove("InWork.ReassignByInitiator");

        if (!getReassignEnabled(task)) {
            visibleActions.remove(state + ".Reassign");
        } else if (WfUtils.isCardInState(task, "New") && !isUserTaskInitiatorOrCreator(task)) { // if can't edit new task disable start process button
            visibleActions.remove("START_PROCESS_ACTION");
        }

        if (!taskmanServiceAdapter.isFinishByInitiatorEnabled(task)) {
            visibleActions.remove(state + ".FinishByInitiator");
        }

        return visibleActions;
    }

    protected boolean getReassignEnabled(T item) {
        if (WfUtils.isCardInState(item, "Assigned")) {
            // In Assigned, reassign is refused for single-executor tasks, or when the task flag is
            // off and the user is no department or subdivision chief.
            if (item.getStartTaskType() == StartTaskType.FOR_ONE_OF_THE_EXECUTORS || (!item.getReassignEnabled() &&
                    !userSessionTools.isCurrentUserInAnyRole(new String[]{"DepartmentChief", "SubdivisionChief"}))) {
                return false;
            }
        } else if (WfUtils.isCardInState(item, "InWork") && (!item.getReassignEnabled()
                                                                       || !userSessionTools.isCurrentUserTaskInitiator(item) && !userSessionTools.isCurrentUserInProcRole(item, "20-Executor"))
                                                                      && !userSessionTools.isCurrentUserInAnyRole(new String[]{"DepartmentChief", "SubdivisionChief"})) {
            return false;
        }

        return true;
    }

    @Override
    public AssignmentInfo getAdditionalActionsAssignmentInfo(T task) {
        // Finish-by-initiator actions come from an extra assignment info supplied by the adapter.
        if (taskmanServiceAdapter.isFinishByInitiatorEnabled(task)) {
            return taskmanServiceAdapter.getAssignmentInfo(task);
        }
        return super.getAdditionalActionsAssignmentInfo(task);
    }

    @Override
    public boolean isStartProcessEnabled(T card) {
        // Only the initiator or creator may start, and never after cancel or finish.
        return super.isStartProcessEnabled(card) &&
               isUserTaskInitiatorOrCreator(card)
               && !WfUtils.isCardInState(card, "Canceled")
               && !WfUtils.isCardInState(card, "Finished")
               && !WfUtils.isCardInState(card, "FinishedByInitiator");
    }

    protected boolean isUserTaskInitiatorOrCreator(T task) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return userSessionTools.isCurrentUserTaskInitiator(task) ||
               user.equals(task.getSubstitutedCreator());
    }

    @Override
    public boolean isCancelProcessEnabled(T card) {
        // Tasks that are canceled or finished cannot be cancelled again.
        return card.getJbpmProcessId() != null
               && !WfUtils.isCardInStateList(card, new String[]{"Canceled", "Finished", "FinishedByInitiator"})
               && (userSessionTools.isCurrentUserAdministrator()
                   || userSessionTools.isCurrentUserTaskCreatorOrInitiator(card));
    }

    @Override
    public boolean isCancelProcessEnabled(T card, User user) {
        return card.getJbpmProcessId() != null
               && !WfUtils.isCardInStateList(card, new String[]{"Canceled", "Finished", "FinishedByInitiator"})
               && (securityTools.isUserInRoleAndActive(user, "Administrators")
                   || isUserTaskCreatorOrInitiator(card, user));
    }

    protected boolean isUserTaskCreatorOrInitiator(T task, User user) {
        // Compares the task's initiator field directly instead of checking card roles.
        return isUserCardCreator(task, user) || user.equals(task.getInitiator());
    }
}
