/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Assignment;

/** Timers of assignments (due-date reminders and overdue actions). */
public interface WfAssignmentWorker {

    String NAME = "workflow_WfAssignmentWorker";

    void createTimers(Assignment assignment);

    void removeTimers(Assignment assignment);
}
