/*
 * Describes one process-related card action from the mobile client: which kind of action it is,
 * which process, assignment and state it targets, and any committed form data.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.action;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MobileClientProcessAction implements MobileClientCardAction {

    /**
     * These ids are the values expected in actionId; the first literal is also the default
     * actionId of ProcessTransition, which repeats the string rather than referring to this
     * constant.
     */
    public static final String FINISH_ASSIGNMENT_ACTION_ID = "finishAssignment";

    public static final String START_PROCESS_ACTION_ID = "startProcess";

    public static final String CANCEL_PROCESS_ACTION_ID = "cancelProcess";

    public static final String START_RESOLUTION_PROCESS_ACTION_ID = "startResolutionProcess";

    public static final String EXECUTE_CUSTOM_ACTION_ACTION_ID = "executeCustomAction";

    protected UUID syncId;

    protected String actionId;

    /**
     * Set and read only through its plain accessors here; this class does not resolve it to
     * anything.
     */
    protected String handlerId;

    protected String actionName;

    protected UUID processId;

    protected UUID assignmentId;

    /**
     * Kept as a free string; nothing in this class checks it against the states of a process
     * definition.
     */
    protected String state;

    protected boolean skipConcurrentModificationCheck;

    /**
     * Each list element is one map of field name to value, and the list may be null when no form
     * was committed.
     */
    protected List<Map<String, Object>> formCommitData;

    @Override
    public UUID getSyncId() {
        return syncId;
    }

    public void setSyncId(UUID syncId) {
        this.syncId = syncId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public String getActionId() {
        return actionId;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Unlike the other setters, this one returns the action, so it can be chained.
     */
    public MobileClientProcessAction setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }


    public List<Map<String, Object>> getFormCommitData() {
        return formCommitData;
    }

    public void setFormCommitData(List<Map<String, Object>> formCommitData) {
        this.formCommitData = formCommitData;
    }

    public UUID getProcessId() {
        return processId;
    }

    public void setProcessId(UUID processId) {
        this.processId = processId;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(UUID assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public boolean isSkipConcurrentModificationCheck() {
        return skipConcurrentModificationCheck;
    }

    public void setSkipConcurrentModificationCheck(boolean skipConcurrentModificationCheck) {
        this.skipConcurrentModificationCheck = skipConcurrentModificationCheck;
    }

    /**
     * Lists every field except the skip flag, and prints null fields as the text null.
     */
    @Override
    public String toString() {
        return "MobileClientProcessAction{" +
                "actionId='" + actionId + '\'' +
                ", syncId='" + syncId + '\'' +
                ", handlerId='" + handlerId + '\'' +
                ", actionName='" + actionName + '\'' +
                ", processId=" + processId +
                ", assignmentId='" + assignmentId + '\'' +
                ", state='" + state + '\'' +
                ", formCommitData=" + formCommitData +
                '}';
    }
}
