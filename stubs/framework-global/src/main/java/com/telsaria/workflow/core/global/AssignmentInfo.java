/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An open assignment of the current user on a card: its activity and the actions it offers. */
public class AssignmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID assignmentId;
    private final String activity;
    private final String signalExecutionId;
    private final List<String> actions = new ArrayList<>();

    public AssignmentInfo(UUID assignmentId, String activity, String signalExecutionId) {
        this.assignmentId = assignmentId;
        this.activity = activity;
        this.signalExecutionId = signalExecutionId;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    public String getActivity() {
        return activity;
    }

    public String getSignalExecutionId() {
        return signalExecutionId;
    }

    public List<String> getActions() {
        return actions;
    }
}
