/*
 * Runs the default task process through its states against the engine, after TaskWorker has
 * deployed it. newTask starts the context, logs in, checks the process code and its four roles,
 * and stores a task with both initiator and executor given to the same user. State, open
 * assignment and calendar items are always read back in new transactions, not from the objects
 * held in memory. One test passes assignments from Assigned to Finished. One fires a timer by hand
 * after the start date passes. One moves the due date and checks the calendar item follows it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.TimerManager;
import com.telsaria.workflow.core.app.TimerManagerBean;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The task process, deployed at the first start, takes a task through its states by its holders' outcomes, a delayed one
 * from its start date on.
 */
class TaskProcessTest {

    /**
     * Set only inside newTask, so every test must call newTask before any helper.
     */
    private Persistence persistence;

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theDefaultTaskProcessRunsFromAssignedToFinished() throws Exception {
        Task task = newTask();
        WfService wfService = AppBeans.get(WfService.NAME);
        wfService.startProcess(task);
        assertEquals(",Assigned,", stateOf(task));

        // The outcome "Ok" moves the task to InWork. The next "Ok", which carries the comment
        // "done", leads to the acceptance assignment named Completed.
        wfService.finishAssignment(openAssignment(task).getId(), "Ok", null);
        assertEquals(",InWork,", stateOf(task));
        wfService.finishAssignment(openAssignment(task).getId(), "Ok", "done");
        Assignment acceptance = openAssignment(task);
        assertEquals("Completed", acceptance.getName());
        wfService.finishAssignment(acceptance.getId(), "Ok", null);

        Task finished = persistence.callInTransaction(em -> em.find(Task.class, task.getId()));
        assertEquals(",Finished,", finished.getState());
        // A finished task no longer holds a process instance id.
        assertNull(finished.getJbpmProcessId());
    }

    /** A task started with a start date (the process variable dueDate) waits in DelayedStart until its timer assigns it. */
    @Test
    void aDelayedTaskIsAssignedByItsTimerAtItsStartDate() throws Exception {
        Task task = newTask();
        // The start date is one second ahead. It is placed in a mutable HashMap, since Map.of
        // alone would be immutable.
        task.setInitialProcessVariables(new HashMap<>(Map.of("dueDate", new Date(System.currentTimeMillis() + 1000))));
        AppBeans.<WfService>get(WfService.NAME).startProcess(task);
        assertEquals(",DelayedStart,", stateOf(task));
        assertEquals("DelayedStart", openAssignment(task).getName());

        // Waits 1.5 seconds so the one-second timer is due, then runs the timer manager directly
        // instead of waiting for a scheduler.
        Thread.sleep(1500);
        ((TimerManagerBean) AppBeans.<TimerManager>get(TimerManager.NAME)).processTimers();
        assertEquals(",Assigned,", stateOf(task));
        assertEquals("Assigned", openAssignment(task).getName());
    }

    /** A started task's new due date moves its executor's calendar item, Assigned and In work. */
    @Test
    void aStartedTasksNewDueDateMovesItsCalendarItem() throws Exception {
        Task task = newTask();
        // Dividing by 1000 and multiplying back drops the milliseconds, for example
        // 1_700_000_000_123 becomes 1_700_000_000_000. Adding 86,400,000 ms then sets the due date
        // one day ahead, so it compares equal after storage.
        Date due = new Date(System.currentTimeMillis() / 1000 * 1000 + 86_400_000L);
        setDueDate(task, due);
        WfService wfService = AppBeans.get(WfService.NAME);
        wfService.startProcess(task);
        // The open Assigned assignment's calendar item must end at the task's due date.
        assertEquals(due, calendarEndOf(openAssignment(task)));

        Date moved = new Date(due.getTime() + 86_400_000L);
        setDueDate(task, moved);
        // Changing the due date while the task is Assigned moves the existing calendar item. It
        // does not add a second one, which calendarEndOf would reject.
        assertEquals(moved, calendarEndOf(openAssignment(task)));

        wfService.finishAssignment(openAssignment(task).getId(), "Ok", null);
        assertEquals(",InWork,", stateOf(task));
        Date movedAgain = new Date(moved.getTime() + 86_400_000L);
        setDueDate(task, movedAgain);
        // The same move must also work in the InWork state, on the new assignment's item.
        assertEquals(movedAgain, calendarEndOf(openAssignment(task)));
    }

    private void setDueDate(Task task, Date date) {
        persistence.runInTransaction(em -> em.find(Task.class, task.getId()).setFinishDateTimePlan(date));
    }

    private Date calendarEndOf(Assignment assignment) {
        List<CalendarEventItem> items = persistence.callInTransaction(em -> em.createQuery(
                "select i from ts$CalendarEventItem i where i.parentEntityId = :id", CalendarEventItem.class)
                .setParameter("id", assignment.getId().toString()).getResultList());
        // Exactly one calendar item is expected per assignment, linked by the assignment id as
        // text.
        assertEquals(1, items.size());
        // The end time is rewrapped as a plain Date, so the equality check compares milliseconds
        // whatever subtype the entity returns.
        return new Date(items.get(0).getEndTime().getTime());
    }

    /** A stored task of the default process with admin (logged in) its initiator and executor. */
    private Task newTask() throws Exception {
        // The context is started and the session opened here, not in a @BeforeEach method, so each
        // test sets itself up through this call.
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);

        Proc proc = AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc();
        assertEquals("TaskManagement", proc.getCode());
        // Roles are ordered by sortOrder before comparing, so the check does not depend on the
        // order in which they are stored.
        assertEquals(List.of("10-Initiator", "20-Executor", "30-Controller", "90-Observer"), proc.getRoles().stream()
                .sorted((a, b) -> a.getSortOrder() - b.getSortOrder()).map(ProcRole::getCode).collect(Collectors.toList()));

        Task task = new Task();
        task.setProc(proc);
        task.setTaskName("Report");
        persistence.runInTransaction(em -> {
            em.persist(task);
            for (ProcRole procRole : proc.getRoles()) {
                // Both the initiator and the executor role go to the logged-in user, so that user
                // holds every assignment the tests finish.
                if (procRole.getCode().startsWith("10-") || procRole.getCode().startsWith("20-")) {
                    CardRole role = new CardRole();
                    role.setCard(task);
                    role.setProcRole(procRole);
                    role.setCode(procRole.getCode());
                    role.setUser(session.getUser());
                    em.persist(role);
                }
            }
        });
        return task;
    }

    private String stateOf(Task task) {
        // The task is read fresh in a transaction, because the engine updates the stored state,
        // not the test's instance.
        return persistence.callInTransaction(em -> em.find(Task.class, task.getId())).getState();
    }

    private Assignment openAssignment(Task task) {
        List<Assignment> open = persistence.callInTransaction(em -> em.createQuery(
                "select a from wf$Assignment a where a.card.id = :card and a.finished is null", Assignment.class)
                .setParameter("card", task.getId()).getResultList());
        // Exactly one unfinished assignment must exist. A missing or extra assignment in any state
        // fails here.
        assertEquals(1, open.size());
        return open.get(0);
    }
}
