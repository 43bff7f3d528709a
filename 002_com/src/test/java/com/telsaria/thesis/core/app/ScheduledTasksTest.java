package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.Reminder;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.CardInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** The scheduler runs the scheduled tasks' bean methods by itself once it is turned on (off in tests). */
class ScheduledTasksTest {

    private Persistence persistence;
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
        reminder.setReminderDate(new Date(System.currentTimeMillis() - 1000));
        persistence.runInTransaction(em -> {
            em.persist(task);
            em.persist(reminder);
        });

        runScheduled("tm_TaskScheduler", "notifyByReminders", () -> persistence.callInTransaction(em ->
                em.find(Reminder.class, reminder.getId()).getNotified()));

        List<CardInfo> notices = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card and ci.user.id = :user", CardInfo.class)
                .setParameter("card", task.getId()).setParameter("user", session.getUser().getId()).getResultList());
        assertEquals(1, notices.size());
        assertEquals("Reminder: task Quarterly report", notices.get(0).getDescription());
    }

    /**
     * Makes (or switches to a period of a second) the scheduled task of that bean method through the project's
     * worker, turns the scheduler on until the condition holds (a minute at most), then off, and checks that the task's
     * start was recorded.
     */
    private void runScheduled(String bean, String method, BooleanSupplier done) throws InterruptedException {
        scheduledTasksWorker.updateScheduledTask(bean, method, null, 1, true);
        System.setProperty("cuba.schedulingActive", "true");
        try {
            long end = System.currentTimeMillis() + 60_000;
            while (!done.getAsBoolean()) {
                assertTrue(System.currentTimeMillis() < end, bean + "." + method + " did not do its job in a minute");
                Thread.sleep(200);
            }
        } finally {
            System.setProperty("cuba.schedulingActive", "false");
            scheduledTasksWorker.updateScheduledTask(bean, method, null, 1, false);
        }
        ScheduledTask row = persistence.callInTransaction(em -> em.createQuery(
                "select t from sys$ScheduledTask t where t.beanName = :bean and t.methodName = :method", ScheduledTask.class)
                .setParameter("bean", bean).setParameter("method", method).getFirstResult());
        assertNotNull(row.getLastStartTime());
    }
}
