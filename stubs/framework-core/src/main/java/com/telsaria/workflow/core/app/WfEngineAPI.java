/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessEngine;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Runs the card processes on the process engine. */
public interface WfEngineAPI {

    String NAME = "workflow_WfEngine";

    /** Told when a card's process is cancelled. */
    interface Listener {
        void onProcessCancel(Card card);
    }

    /**
     * Told when a card's process ends (a task's Finished, a document's Approved; a class, so a lambda given to
     * addListener is a {@link Listener}).
     */
    abstract class TaskFinishedListener {
        public abstract void onTaskFinished(Card task);
    }

    ProcessEngine getProcessEngine();

    Proc deployJpdlXml(String resourcePath, Proc proc);

    /** Starts the process of the card's {@link Proc}; the card gets the process id and its new state. */
    Card startProcess(Card card);

    /** Signals the execution by the transition; the card takes its new state. */
    void signalExecution(String executionId, String transition, Card card);

    void signalExecution(String executionId, String transition, Card card, Map<String, ?> params);

    /** Finishes the assignment with the outcome and signals its process by it. */
    void finishAssignment(UUID assignmentId, String outcome, String comment);

    void finishAssignment(UUID assignmentId);

    void cancelProcess(Card card);

    List<Assignment> getUserAssignments(UUID userId, Card card);

    String migrateToLastProcessVersion(String jbpmProcessKey);

    ProcessDefinition getLastProcessDefinition(List<ProcessDefinition> definitions, String jbpmProcessKey);

    void addListener(Listener listener);

    void addListener(TaskFinishedListener listener);
}
