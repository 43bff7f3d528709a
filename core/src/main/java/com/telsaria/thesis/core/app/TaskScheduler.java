/*
 * Sends due task reminders. On the master cluster node it loads reminders whose date has come,
 * runs each task's ReminderNotification.groovy to get a subject and body, e-mails the reminder's
 * user, records a CardInfo carrying that subject, and marks the reminder notified. The whole batch
 * shares one transaction inside an authenticated session, and both are closed in finally. Any
 * exception other than a mail failure is logged and the transaction ends uncommitted, so nothing
 * from the batch is saved and the reminders stay unnotified for a later call.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Reminder;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.CardInfo;

import groovy.lang.Binding;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(TaskSchedulerMBean.NAME)
public class TaskScheduler implements TaskSchedulerMBean {

    protected Log log = LogFactory.getLog(TaskScheduler.class);

    @Inject
    protected ClusterManagerAPI clusterManager;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Scripting scripting;

    @Inject
    protected Resources resources;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected ThesisMailWorker thesisMailWorker;

    @Inject
    protected Authentication authentication;

    protected DbTypeConverter converter;

    @PostConstruct
    protected void postConstruct() {
        converter = persistence.getDbTypeConverter();
    }

    @Override
    public void notifyByReminders() {
        // Returns quietly before the application has started and on any node that is not the
        // cluster master, so only one node sends the mail.
        if (!AppContext.isStarted() || !clusterManager.isMaster())
            return;

        if (!clusterManager.isMaster())
            return;

        // One timestamp is read before the query, so a reminder whose date falls during the run
        // waits for the next call.
        Date now = timeSource.currentTimestamp();

        Transaction tx = persistence.createTransaction();
        try {
            // The session opened here covers the query, the scripts and the mail, and it is ended
            // in finally after the transaction.
            authentication.begin();
            EntityManager em = persistence.getEntityManager();

            List<Reminder> reminders = em.createQuery(
                "select t from tm$Reminder t " +
                "   where t.reminderDate <= ?1 " +
                "   and t.notified = false " +
                "   and t.card.deleteTs is null", Reminder.class) // исключаем удаленные таски
                    .setParameter(1, now)
                .setView(metadata.getViewRepository().getView(Reminder.class, "reminder-notify"))
                .getResultList();
            if (!reminders.isEmpty()) {
                for (Reminder reminder : reminders) {
                    Task task = (Task) reminder.getCard();
                    User user = reminder.getUser();
                    String subject;
                    String body;
                    try {
                        String dir;
                        // The script path is built from the process's messages pack with dots
                        // replaced by slashes. For example, pack a.b.c gives
                        // a/b/c/ReminderNotification.groovy.
                        dir = task.getProc().getMessagesPack().replace(".", "/");
                        String script = dir + "/ReminderNotification.groovy";
                        Map<String, Object> bindingParams = new HashMap<>();
                        bindingParams.put("card", task);
                        bindingParams.put("user", user);
                        Binding binding = new Binding(bindingParams);
                        scripting.evaluateGroovy(resources.getResourceAsString(script), binding);
                        // The script must set both subject and body. A missing variable makes
                        // toString throw, which is rethrown and aborts the whole batch.
                        subject = binding.getVariable("subject").toString();
                        body = binding.getVariable("body").toString();
                    } catch (Exception e) {
                        throw new RuntimeException("Cannot evaluate ReminderNotification.groovy: " + e);
                    }
                    // отправка почты
                    try {
                        // A mail failure is only logged. The CardInfo is still written and the
                        // reminder is still marked notified, so that mail is not tried again.
                        thesisMailWorker.sendEmail(user, subject, body);
                    } catch (EmailException e) {
                        log.error("Cannot send email to " + user);
                    }
                    // The CardInfo links the task, the user and the task's process id, and takes
                    // the subject as its description. The persist and the notified flag take
                    // effect only at the commit below.
                    CardInfo ci = metadata.create(CardInfo.class);
                    ci.setType(0);
                    ci.setCard(task);
                    ci.setUser(user);
                    ci.setJbpmExecutionId(task.getJbpmProcessId());
                    ci.setDescription(subject);
                    persistence.getEntityManager().persist(ci);
                    reminder.setNotified(true);
                }
            }

            tx.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            tx.end();
            authentication.end();
        }
    }
}
