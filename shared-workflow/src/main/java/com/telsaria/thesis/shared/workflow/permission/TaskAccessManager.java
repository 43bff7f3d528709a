/*
 * Edit rules for task cards. New or just-created tasks are editable, and finished ones are locked
 * for general and attachment edits. Otherwise administrators, the task initiator, or the creator
 * while no process has started may edit. Percent completion and stop-observing availability
 * combine these rules with process roles and card states.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.WfUtils;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(TaskAccessManager.NAME)
@Scope("prototype")
public class TaskAccessManager<T extends Task> extends DefaultCardAccessManager<T> {

    public static final String NAME = "thesis_taskAccessManager";

    public TaskAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    public boolean isGlobalEditable() {
        if (isNew())
            return true;

        if (WfUtils.isCardInStateList(item, new String[]{"Finished", "FinishedByInitiator"}))
            return false;

        // The creator loses edit rights once a process id is set, while the task initiator keeps
        // them until the task finishes.
        boolean editable = userSessionTools.isCurrentUserAdministrator()
                || ((userSessionTools.isCurrentUserCardCreator(item) && item.getJbpmProcessId() == null)
                || userSessionTools.isCurrentUserTaskInitiator(item));
        return editable;
    }

    @Override
    public boolean isCardAttachmentsEditable() {
        return super.isCardAttachmentsEditable() && !WfUtils.isCardInStateList(item, new String[]{"Finished", "FinishedByInitiator"});
    }

    @Override
    public boolean isSecurityFrameEditable() {
        return super.isSecurityFrameEditable() || userSessionTools.isCurrentUserTaskInitiator(item);
    }

    @Override
    public boolean isAttachmentMainColumnEnabled() {
        return true;
    }

    public boolean isNew() {
        // The justCreated parameter lets an already saved task still count as new; a missing key
        // reads as false.
        return PersistenceHelper.isNew(item) || BooleanUtils.isTrue((Boolean) params.get("justCreated"));
    }

    public boolean isPercentCompletionEnabled() {
        if (WfUtils.isCardInState(item, "New")) {
            return false;
        }
        // Because && binds tighter than ||, an executor may edit only in Assigned or InWork,
        // whereas anyone passing isGlobalEditable may edit whenever it holds.
        return isGlobalEditable() || userSessionTools.isCurrentUserInProcRole(item, "20-Executor") &&
                 WfUtils.isCardInStateList(item, new String[]{"Assigned", "InWork"});
    }

    public boolean isStopObservingAvailable() {
        return userSessionTools.isCurrentUserInProcRole(item, "90-Observer") &&
                !WfUtils.isCardInStateList(item, new String[]{"Finished", "FinishedByInitiator", "Canceled", "New"});
    }
}
