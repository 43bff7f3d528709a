/*
 * Bean contract, registered under NAME, for migrating tasks to timers and refreshing one task's
 * assignments.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Task;

public interface TaskMigrationWorker {
    String NAME = "thesis_TaskMigrationWorker";

    void migrateTasks();

    void updateAssignmentsForTask(Task task);
}
