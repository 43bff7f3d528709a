/*
 * Runs real bean methods through the platform scheduler and checks what each leaves behind. The
 * results are reminder notices, a task made by a schedule trigger, a queued mail sent out and a
 * lazily loaded attachment marked deleted. Each test stores its entities, then calls runScheduled
 * with the bean, the method and a condition. runScheduled switches scheduling on until the
 * condition holds or a minute passes, then off again, and checks that the task's start was
 * recorded. Conditions are read in fresh transactions, so each poll sees what the scheduler
 * committed.
 */
package com.telsaria.thesis.core.app;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.LazyLoadAttachment;
import com.telsaria.thesis.core.entity.Reminder;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionLog;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionType;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;
import com.telsaria.thesis.core.entity.schedule.ScheduleTriggerType;
import com.telsaria.thesis.core.schedule.ext.StartTaskScheduleActionProcessor;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The scheduler runs the scheduled tasks' bean methods by itself once it is turned on (off in tests). */
class ScheduledTasksTest {

    private Persistence persistence;
    /**
     * Registers and toggles the scheduled task of each bean method for runScheduled.
     */
    private ScheduledTasksWorker scheduledTasksWorker;
    private UserSession session;

    @BeforeEach
    void login() throws Exception {
        CoreTestContext.start();
        session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        persistence = AppBeans.get(Persistence.NAME);
        scheduledTasksWorker = AppBeans.get(ScheduledTasksWorker.NAME);
    }

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void aDueReminderOfATaskIsNotifiedByTheScheduler() throws Exception {
        Task task = new Task();
        task.setProc(AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc());
        task.setTaskName("Quarterly report");
        Reminder reminder = new Reminder();
        reminder.setCard(task);
        reminder.setUser(session.getUser());
        // The reminder date is one second in the past, so the reminder is already due when the
        // scheduler runs.
        reminder.setReminderDate(new Date(System.currentTimeMillis() - 1000));
        persistence.runInTransaction(em -> {
            em.persist(task);
            em.persist(reminder);
        });

        // Done once the reminder is flagged as notified.
        runScheduled("tm_TaskScheduler", "notifyByReminders", () -> persistence.callInTransaction(em ->
                em.find(Reminder.class, reminder.getId()).getNotified()));

        List<CardInfo> notices = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card and ci.user.id = :user", CardInfo.class)
                .setParameter("card", task.getId()).setParameter("user", session.getUser().getId()).getResultList());
        // Exactly one notice must be stored for this card and user.
        assertEquals(1, notices.size());
        assertEquals("Reminder: task Quarterly report", notices.get(0).getDescription());
    }

    @Test
    void theNoticeOfADueReminderNamesTheRunningProcessOfItsTask() throws Exception {
        Task task = new Task();
        task.setProc(AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc());
        task.setTaskName("Monthly report");
        // This process id is expected to reappear on the notice.
        task.setJbpmProcessId("TaskMan.4711");
        Reminder reminder = new Reminder();
        reminder.setCard(task);
        reminder.setUser(session.getUser());
        reminder.setReminderDate(new Date(System.currentTimeMillis() - 1000));
        persistence.runInTransaction(em -> {
            em.persist(task);
            em.persist(reminder);
        });

        runScheduled("tm_TaskScheduler", "notifyByReminders", () -> persistence.callInTransaction(em ->
                em.find(Reminder.class, reminder.getId()).getNotified()));

        // The notice carries the task's process id as its execution id.
        assertEquals("TaskMan.4711", persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card", CardInfo.class)
                .setParameter("card", task.getId()).getSingleResult().getJbpmExecutionId()));
    }

    @Test
    void aDueTriggerOfATaskScheduleMakesItsTask() throws Exception {
        Proc proc = AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc();
        // of no task type, as the pattern editor stores it: its task takes the default type
        TaskPattern pattern = new TaskPattern();
        pattern.setPatternName("Weekly report");
        pattern.setTaskName("Weekly report");
        pattern.setProc(proc);
        // The action type names StartTaskScheduleActionProcessor; the action ties the schedule to
        // the pattern whose task it makes.
        ScheduleActionType type = new ScheduleActionType();
        type.setName("Start task");
        type.setEntityName("tm$StartTaskScheduleAction");
        type.setProcessorClassName(StartTaskScheduleActionProcessor.class.getName());
        ScheduleTask schedule = new ScheduleTask();
        schedule.setName("Weekly report");
        StartTaskScheduleAction action = new StartTaskScheduleAction();
        action.setActionName("Start the weekly report");
        action.setScheduleTask(schedule);
        action.setType(type);
        action.setTaskPattern(pattern);
        // The trigger fires every day with one unit, active, and with the work calendar off.
        ScheduleTrigger trigger = new ScheduleTrigger();
        trigger.setScheduleTask(schedule);
        trigger.setType(ScheduleTriggerType.EVERY_DAY);
        trigger.setTimeUnitsQty(1);
        trigger.setUseWorkCalendar(false);
        trigger.setActive(true);
        // Start and next start are the current minute truncated, so the trigger is already due and
        // its next start is expected exactly one day later.
        Date minute = DateUtils.truncate(new Date(), Calendar.MINUTE);
        trigger.setStartDate(minute);
        trigger.setNextStartDate(minute);
        persistence.runInTransaction(em -> {
            em.persist(pattern);
            // Card roles are made for the process roles whose codes start with 10- or 20-. The
            // admin is their user, and each is added to the pattern's new list.
            pattern.setRoles(new ArrayList<>());
            for (ProcRole procRole : proc.getRoles()) {
                if (procRole.getCode().startsWith("10-") || procRole.getCode().startsWith("20-")) {
                    CardRole role = AppBeans.<Metadata>get(Metadata.NAME).create(CardRole.class);
                    role.setCard(pattern);
                    role.setProcRole(procRole);
                    role.setCode(procRole.getCode());
                    role.setUser(session.getUser());
                    em.persist(role);
                    pattern.getRoles().add(role);
                }
            }
            em.persist(type);
            em.persist(schedule);
            em.persist(action);
            em.persist(trigger);
            // The action and trigger lists are filled in the same transaction, so the schedule
            // holds both.
            schedule.setScheduleActions(new ArrayList<>(List.of(action)));
            schedule.setScheduleTriggers(new ArrayList<>(List.of(trigger)));
        });

        // the trigger is moved in the transaction that ends its run, after the task is made
        runScheduled("tm_ScheduleTaskManager", "processTriggersByScheduler", () -> minute.before(
                persistence.callInTransaction(em -> em.find(ScheduleTrigger.class, trigger.getId()).getNextStartDate())));

        // One run must make exactly one task, found through its link to the schedule.
        List<Task> tasks = tasksOf(schedule);
        assertEquals(1, tasks.size());
        assertEquals("Weekly report", tasks.get(0).getTaskName());
        // The state string is framed by commas.
        assertEquals(",Assigned,", tasks.get(0).getState());
        assertEquals("Task", persistence.callInTransaction(em ->
                em.find(Task.class, tasks.get(0).getId()).getTaskType().getName()));
        // Next start moves from the truncated minute by one day, the EVERY_DAY step with one unit.
        assertEquals(DateUtils.addDays(minute, 1), persistence.callInTransaction(em ->
                em.find(ScheduleTrigger.class, trigger.getId()).getNextStartDate()));
        // getFirstResult is expected to return the first log row for the action.
        assertEquals("The action \"Weekly report\" (Start task) ran", persistence.callInTransaction(em ->
                em.createQuery("select l from tm$ScheduleActionLog l where l.scheduleAction.id = :action",
                        ScheduleActionLog.class).setParameter("action", action.getId()).getFirstResult().getMessage()));
    }

    @Test
    void aQueuedEmailIsSentByTheScheduler() throws Exception {
        // This test uses its own GreenMail server on a free port, pointed to by system properties.
        // The properties are cleared and the server stopped in finally.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        System.setProperty("cuba.email.smtpHost", "127.0.0.1");
        System.setProperty("cuba.email.smtpPort", String.valueOf(smtp.getSmtp().getPort()));
        try {
            AppBeans.<EmailerAPI>get(EmailerAPI.NAME).sendEmailAsync(
                    new EmailInfo("executor@localhost", "Task assigned", "The task is yours."));
            // sendEmailAsync only queues the mail, so nothing arrives until the scheduler
            // processes the queue.
            assertEquals(0, smtp.getReceivedMessages().length);

            runScheduled("cuba_Emailer", "processQueuedEmails", () -> smtp.getReceivedMessages().length > 0);

            assertEquals("Task assigned", smtp.getReceivedMessages()[0].getSubject());
            assertEquals("executor@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        } finally {
            System.clearProperty("cuba.email.smtpHost");
            System.clearProperty("cuba.email.smtpPort");
            smtp.stop();
        }
    }

    @Test
    void aLazilyLoadedAttachmentIsQueuedForIndexingByTheScheduler() throws Exception {
        Task task = new Task();
        task.setProc(AppBeans.<TaskWorker>get(TaskWorker.NAME).getDefaultProc());
        task.setTaskName("Contract scan");
        FileDescriptor file = new FileDescriptor();
        file.setName("scan.pdf");
        file.setCreateDate(new Date());
        CardAttachment attachment = new CardAttachment();
        attachment.setCard(task);
        attachment.setName("scan.pdf");
        attachment.setFile(file);
        // The attachment's file also gets a LazyLoadAttachment row, which the scheduler is
        // expected to mark deleted.
        LazyLoadAttachment lazy = new LazyLoadAttachment();
        lazy.setFile(file);
        persistence.runInTransaction(em -> {
            em.persist(task);
            em.persist(file);
            em.persist(attachment);
            em.persist(lazy);
        });

        runScheduled("df_LazyAttachmentScheduler", "checkLazyAttachment", () -> persistence.callInTransaction(em -> {
            // Soft deletion is off for this entity manager, so find still returns the row once it
            // has a delete timestamp.
            em.setSoftDeletion(false);
            return em.find(LazyLoadAttachment.class, lazy.getId()).getDeleteTs() != null;
        }));
    }

    private List<Task> tasksOf(ScheduleTask schedule) {
        // Tasks linked to the schedule, read in a fresh transaction.
        return persistence.callInTransaction(em -> em.createQuery(
                "select t from tm$Task t where t.scheduleTask.id = :schedule", Task.class)
                .setParameter("schedule", schedule.getId()).getResultList());
    }

    /**
     * Makes (or switches to a period of a second) the scheduled task of that bean method through the project's
     * worker, turns the scheduler on until the condition holds (a minute at most), then off, and checks that the task's
     * start was recorded.
     */
    private void runScheduled(String bean, String method, BooleanSupplier done) throws InterruptedException {
        // Called with true here and false in finally, so the task is enabled only for this run.
        scheduledTasksWorker.updateScheduledTask(bean, method, null, 1, true);
        // Scheduling is switched on through a system property while this thread polls the
        // condition.
        System.setProperty("cuba.schedulingActive", "true");
        try {
            // 60 000 ms deadline; with the 200 ms sleep below, that is about 300 polls at most.
            long end = System.currentTimeMillis() + 60_000;
            while (!done.getAsBoolean()) {
                // Fails with the bean and method name once the deadline passes without the
                // condition holding.
                assertTrue(System.currentTimeMillis() < end, bean + "." + method + " did not do its job in a minute");
                Thread.sleep(200);
            }
        } finally {
            // Switched off in finally even when the deadline assert fails, so no scheduled task is
            // left running.
            System.setProperty("cuba.schedulingActive", "false");
            scheduledTasksWorker.updateScheduledTask(bean, method, null, 1, false);
        }
        // The task row is looked up by bean and method name; a start time must have been stored
        // for it.
        ScheduledTask row = persistence.callInTransaction(em -> em.createQuery(
                "select t from sys$ScheduledTask t where t.beanName = :bean and t.methodName = :method", ScheduledTask.class)
                .setParameter("bean", bean).setParameter("method", method).getFirstResult());
        assertNotNull(row.getLastStartTime());
    }
}
