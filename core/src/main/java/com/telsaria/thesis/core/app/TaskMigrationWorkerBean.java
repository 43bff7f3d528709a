/*
 * Moves running TaskManagement workflow assignments onto timers and onto due dates taken from each
 * task's planned finish. migrateTasks makes one pass over all qualifying open assignments, then
 * redeploys the process and migrates running instances to its latest version, all inside one
 * transaction. updateAssignmentsForTask repeats the timer and due-date set-up for a single task
 * within whatever transaction is already open. Both methods share taskMigrationStates, which one
 * matches against assignment names and the other against card states.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngineAPI;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.TimerManager;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessInstance;
import org.jbpm.api.activity.ActivityExecution;
import org.springframework.stereotype.Component;

import process.taskman.timers.TaskmanTimersFactory;

@Component(TaskMigrationWorker.NAME)
public class TaskMigrationWorkerBean implements TaskMigrationWorker {
    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngine;

    @Inject
    protected TimerManager timerManager;

    @Inject
    protected ThesisWfEngineAPI wfEngineAPI;

    @Inject
    protected TaskmanDeployerMBean taskmanDeployerMBean;

    /**
     * Holds InWork and Assigned, filled once by the constructor and only read afterwards.
     */
    protected Set<String> taskMigrationStates = new HashSet<>();

    public TaskMigrationWorkerBean() {
        taskMigrationStates.addAll(
                Arrays.asList(
                        "InWork",
                        "Assigned"
                )
        );
    }

    @Override
    public void migrateTasks() {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            //looking for unfinished TaskManagement assignments with a planned finish date and no timers
            List<Assignment> assignments = em.createQuery(
                    "select a from wf$Assignment a "
                            + "   where a.finished is null "
                            + "   and a.user is not null"
                            + "   and a.name in :states "
                            + "   and a.jbpmProcessId like '%TaskManagement%'"
                            + "   and exists (select t.id from tm$Task t "
                            + "       where a.card.id = t.id "
                            + "       and t.finishDateTimePlan is not null "
                            + "       and t.deleteTs is null)"
                            + "   and not exists (select tm from wf$Timer tm "
                            + "       where tm.card.id = a.card.id "
                            + "       and tm.activity = a.name)", Assignment.class)
                    .setParameter("states", taskMigrationStates)
                    .getResultList();

            TimeSource timeSource = AppBeans.get(TimeSource.class);
            Date currentDate = timeSource.currentTimestamp();
            TaskmanTimersFactory taskmanTimersFactory = new TaskmanTimersFactory();
            // The cast to Task holds because the subquery requires a tm$Task whose id equals the
            // card's id.
            for (Assignment assignment : assignments) {
                Task task = (Task) assignment.getCard();
                if (task.getFinishDateTimePlan() != null) {
                    //creating timers only if end due date has not been passed
                    if (task.getFinishDateTimePlan().after(currentDate)) {
                        // The timers are bound to the active execution in the activity named like
                        // the assignment. Example: a task planned for tomorrow and sitting in
                        // InWork gets timers on its InWork execution, while one planned for
                        // yesterday gets no timers but still receives its due date.
                        ExecutionService es = wfEngine.getProcessEngine().getExecutionService();
                        ProcessInstance pi = es.findProcessInstanceById(assignment.getJbpmProcessId());
                        Execution execution = pi.findActiveExecutionIn(assignment.getName());
                        taskmanTimersFactory.createTimers((ActivityExecution) execution, assignment);
                    }
                    //assigning due dates to existing assignments
                    if (assignment.getDueDate() == null) {
                        assignment.setDueDate(task.getFinishDateTimePlan());
                        em.merge(assignment);
                    }
                }
            }
            //redeploying the process
            taskmanDeployerMBean.deployProcess();
            //migrating running processes to the last process version
            wfEngineAPI.migrateToLastProcessVersion("TaskManagement");
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Acts only when the task's card state contains InWork or Assigned. It opens no transaction
     * and calls no merge, so the due dates set below reach the database only as changes to managed
     * entities in the caller's transaction.
     */
    @Override
    public void updateAssignmentsForTask(Task task) {
        // An empty array lets toArray allocate one of the right size.
        String[] states = new String[0];
        if (WfUtils.isCardInStateList(task, taskMigrationStates.toArray(states))) {
            EntityManager entityManager = persistence.getEntityManager();
            List<Assignment> result = entityManager.createQuery(
                    "select a from wf$Assignment a "
                            + "   where a.finished is null "
                            + "   and a.user is not null "
                            + "   and a.card.id = :task", Assignment.class)
                    .setParameter("task", task)
                    .getResultList();
            if (CollectionUtils.isNotEmpty(result)) {
                // Old timers are removed by the process id of the first open assignment, before
                // new ones are made for every assignment.
                timerManager.removeTimers(result.get(0).getJbpmProcessId());
            }
            TaskmanTimersFactory taskmanTimersFactory = new TaskmanTimersFactory();
            for (Assignment assignment : result) {
                // Unlike migrateTasks, timers are created here even when the planned finish has
                // passed. A null planned finish clears the due date.
                if (task.getFinishDateTimePlan() != null) {
                    ExecutionService es = wfEngine.getProcessEngine().getExecutionService();
                    ProcessInstance pi = es.findProcessInstanceById(assignment.getJbpmProcessId());
                    Execution execution = pi.findActiveExecutionIn(assignment.getName());
                    taskmanTimersFactory.createTimers((ActivityExecution) execution, assignment);
                }
                assignment.setDueDate(task.getFinishDateTimePlan());
            }
        }
    }
}
