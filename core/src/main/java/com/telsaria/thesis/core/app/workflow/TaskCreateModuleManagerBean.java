/*
 * Sends a finished or a canceled signal from a task's execution to the process execution that
 * waits on it. The task execution's variables give the waited card's id and a unique id for this
 * wait. The card's process execution is signalled only if its own list of waited unique ids
 * contains that id. An active waited execution is signalled through the execution service. An
 * inactive one is resolved to the child execution whose activity name equals the task's assignment
 * name, and that child's external activity behaviour is signalled with the parent execution. The
 * card reload and the signalling happen inside one transaction.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.WfHelper;
import com.telsaria.workflow.core.activity.ActivityHelper;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.activity.ActivityExecution;
import org.jbpm.api.activity.ExternalActivityBehaviour;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.ExecutionImpl;
import org.springframework.stereotype.Component;

@Component(TaskCreateModuleManager.NAME)
public class TaskCreateModuleManagerBean implements TaskCreateModuleManager {

    private static Log log = LogFactory.getLog(TaskCreateModuleManagerBean.class);

    /**
     * Reads an execution variable and casts it. A variable holding a non-UUID value makes the cast
     * throw.
     */
    protected UUID getUUIDVariable(String executionId, String variableName) {
        return (UUID) WfHelper.getExecutionService().getVariable(executionId, variableName);
    }

    /**
     * Unchecked cast: the list elements are not checked here, only when they are used.
     */
    protected List<UUID> getUUIDVariables(String executionId, String variableName) {
        return (List<UUID>) WfHelper.getExecutionService().getVariable(executionId, variableName);
    }

    protected void sendSignalToWaitedCard(ActivityExecution taskExecution, String signal) {
        // Without a waited card id nothing happens and no transaction is opened.
        UUID cardId = getUUIDVariable(taskExecution.getId(), WAITED_CARD_ID);
        if (cardId != null) {
            Persistence persistence = AppBeans.get(Persistence.class);
            Transaction tx = persistence.getTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                Card reloadedCard = em.find(Card.class, cardId);
                if (reloadedCard != null) {
                    // Unique id of this particular wait, compared below with the list stored on
                    // the waiting execution.
                    UUID waitedCardUniqueId = getUUIDVariable(taskExecution.getId(), WAITED_CARD_UNIQUE_ID);
                    WfEngineAPI wfEngineAPI = AppBeans.get(WfEngineAPI.class);
                    ExecutionService es = wfEngineAPI.getProcessEngine().getExecutionService();
                    // Skipped silently when the card has no process id, or when its execution is
                    // missing or is not an ActivityExecution. The transaction is still committed
                    // in those cases.
                    String jbpmId = reloadedCard.getJbpmProcessId();
                    if (jbpmId != null) {
                        Execution waitedExecution = es.findExecutionById(jbpmId);
                        if (waitedExecution instanceof ActivityExecution) {
                            ActivityExecution activityExecution = (ActivityExecution) waitedExecution;
                            // When this list is null or empty, or does not contain the unique id,
                            // no signal is sent.
                            List<UUID> currentWaitedCardUniqueIds = getUUIDVariables(activityExecution.getId(), WAITED_CARD_UNIQUE_IDS);
                            if (CollectionUtils.isNotEmpty(currentWaitedCardUniqueIds)) {
                                if (currentWaitedCardUniqueIds.contains(waitedCardUniqueId)) {
                                    // The card found for the task's execution. Its id goes into
                                    // the signal parameters.
                                    Card task = ActivityHelper.findCard(taskExecution);
                                    // The cast to ExecutionImpl gives signal access to isActive,
                                    // execution variables and child executions.
                                    signal((ExecutionImpl) waitedExecution, signal, task, waitedCardUniqueId);
                                }
                            }
                        }
                    }
                }
                // Reached only if signalling did not throw. tx.end in finally closes the
                // transaction either way.
                tx.commit();
            } finally {
                tx.end();
            }
        }
    }

    protected void signal(ExecutionImpl waitedExecution, String signal, Card task, UUID waitedCardUniqueId) {
        // An active execution is signalled directly, with the task id and the unique id as
        // parameters. An inactive one is handled through its child executions in
        // tryConcurrentExecution.
        if (waitedExecution.isActive()) {
            WfEngineAPI wfEngineAPI = AppBeans.get(WfEngineAPI.class);
            ExecutionService es = wfEngineAPI.getProcessEngine().getExecutionService();

            Map<String, Object> params = ParamsMap.of(TaskCreateModuleManager.TASK_ID, task.getId(),
                    TaskCreateModuleManager.WAITED_CARD_UNIQUE_ID, waitedCardUniqueId);
            es.signalExecutionById(waitedExecution.getId(), signal, params);
        } else {
            // The cast to Task throws ClassCastException if the task card is not a Task.
            tryConcurrentExecution(waitedExecution, ((Task) task), signal, waitedCardUniqueId);
        }
    }

    protected void tryConcurrentExecution(ExecutionImpl waitedExecution, Task task, String signal, UUID waitedCardUniqueId) {
        // getExecution may return null when no child execution matches; nothing is signalled then.
        ExecutionImpl taskExec = getExecution(waitedExecution, task);
        if (taskExec == null) {
            log.warn("No concurrent execution found for task " + task.getId());
            return;
        }
        ActivityImpl activity = taskExec.getActivity();
        // Only ExternalActivityBehaviour offers signal(). For any other behaviour nothing is
        // signalled and nothing is logged.
        if (activity.getActivityBehaviour() instanceof ExternalActivityBehaviour) {
            ExternalActivityBehaviour activityBehaviour = (ExternalActivityBehaviour) activity.getActivityBehaviour();
            try {
                // Besides the two ids, the child execution and its activity name go into the
                // parameters, while the signal itself is sent with the parent execution.
                Map<String, Object> params = ParamsMap.of(TaskCreateModuleManager.TASK_ID, task.getId(),
                        TaskCreateModuleManager.SUB_EXECUTION, taskExec,
                        TaskCreateModuleManager.ACTIVITY_NAME, activity.getName(),
                        TaskCreateModuleManager.WAITED_CARD_UNIQUE_ID, waitedCardUniqueId);
                activityBehaviour.signal(waitedExecution, signal, params);
            } catch (Exception ex) {
                log.warn("Error while concurrent execution", ex);
                throw new RuntimeException(ex);
            }
        }
    }

    protected ExecutionImpl getExecution(ExecutionImpl execution, Task task) {
        // Maps task ids to assignment ids. The waited execution must carry this map, because it is
        // dereferenced without a null check.
        Map<UUID, UUID> variable = (Map<UUID, UUID>) execution.getVariable(STATE_ASSIGNMENT_TASK_INFO);
        UUID assignmentId = variable.get(task.getId());
        String assignmentName = getAssignmentName(assignmentId);
        if (assignmentName == null) {
            return null;
        }
        // Returns the first child execution whose activity name equals the assignment name, or
        // null if none matches.
        for (ExecutionImpl exec : execution.getExecutions()) {
            if (assignmentName.equals(exec.getActivityName())) {
                return exec;
            }
        }
        return null;
    }

    protected String getAssignmentName(UUID assignmentId) {
        // A null id gives null without touching the database, which makes getExecution return null
        // as well.
        if (assignmentId == null) {
            return null;
        }
        Persistence persistence = AppBeans.get(Persistence.class);
        // Uses a transaction from createTransaction, committed after the read and ended in finally
        // even when the query throws.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<String> query = em.createQuery("select e.name from wf$Assignment e where e.id = :id", String.class);
            query.setParameter("id", assignmentId);
            // At most one row is read, so only the first matching assignment's name is used.
            query.setMaxResults(1);
            String res = query.getFirstResult();
            tx.commit();
            return res;
        } finally {
            tx.end();
        }
    }

    /**
     * The two public methods differ only in the signal name they pass to sendSignalToWaitedCard.
     */
    @Override
    public void sendFinishToWaitedModule(ActivityExecution taskExecution) {
        sendSignalToWaitedCard(taskExecution, TaskCreateModuleManager.FINISHED_OUTPUT);
    }

    @Override
    public void sendCancelToWaitedModule(ActivityExecution taskExecution) {
        sendSignalToWaitedCard(taskExecution, TaskCreateModuleManager.CANCELED_OUTPUT);
    }
}
