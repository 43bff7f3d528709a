/*
 * Declares the bean name, the process-variable keys, the signal names and the signal-parameter
 * keys shared by task-creation code. It also declares the two operations that send the finished or
 * the canceled signal to the waiting module.
 */
package com.telsaria.thesis.core.app.workflow;

import org.jbpm.api.activity.ActivityExecution;

public interface TaskCreateModuleManager {

    String NAME = "thesis_TaskCreateModuleManager";

    /**
     * Names of the execution variables read by TaskCreateModuleManagerBean: the waited card id,
     * the unique id of one wait, and the waiting execution's list of unique ids.
     */
    String WAITED_CARD_ID = "taskCreateModuleWaitedCardId";
    String WAITED_CARD_UNIQUE_ID = "taskCreateModuleWaitedCardUniqueId";
    String WAITED_CARD_UNIQUE_IDS = "taskCreateModuleWaitedCardUniqueIds";

    /**
     * Signal names sent by sendFinishToWaitedModule and sendCancelToWaitedModule respectively.
     */
    String FINISHED_OUTPUT = "finished";
    String CANCELED_OUTPUT = "canceled";

    String COUNT_OF_WAITED_TASK = "countOfWaitedTask";
    String STATE_ASSIGNMENT_TASK_INFO = "stateAssignmentTaskInfo";

    String TASK_ID = "taskId";
    String SUB_EXECUTION = "subExecution";
    String ACTIVITY_NAME = "activityName";

    void sendFinishToWaitedModule(ActivityExecution taskExecution);

    void sendCancelToWaitedModule(ActivityExecution taskExecution);
}
