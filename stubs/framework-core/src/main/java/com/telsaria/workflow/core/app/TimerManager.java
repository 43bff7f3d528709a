/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import org.jbpm.api.Execution;

import java.util.Date;
import java.util.Map;

/** Timers of process executions: at the due date the action class runs for the card. */
public interface TimerManager {

    String NAME = "workflow_TimerManager";

    void addTimer(Card card, Execution execution, Date dueDate, Class<?> factoryClass, Class<?> actionClass,
                  Map<String, String> params);

    void removeTimers(Execution execution, Assignment assignment);

    void removeTimers(Execution execution);

    /** Removes the timers of the process instance. */
    default void removeTimers(String jbpmProcessId) {
        removeTimers(com.telsaria.workflow.core.WfHelper.getExecutionService().findProcessInstanceById(jbpmProcessId));
    }
}
