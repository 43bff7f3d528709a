/*
 * A scheduled job that sends overdue-return email reminders for office files handed out from the
 * archive. It runs only on the cluster master of a started application, and only when
 * NotificationPolicy allows notifications at that moment. Inside an authenticated session and a
 * single transaction, it selects transfer logs that are overdue and not yet notified. For each one
 * it emails the issuing archivist and, when the receiver is an Employee with an email address, the
 * receiver as well. The logs are then flagged as notified inside that same transaction, which
 * keeps later runs from sending the same reminder again. Message subject and body come from a
 * Groovy script.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.OfficeFileTransferLog;
import com.telsaria.thesis.core.enums.OfficeFileState;

import groovy.lang.Binding;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_OfficeFileTransferLogScheduler")
public class OfficeFileTransferLogScheduler implements OfficeFileTransferLogSchedulerAPI {

    public static final String NAME = "thesis_OfficeFileTransferLogScheduler";

    @Inject
    protected Persistence persistence;

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;

    @Inject
    protected Scripting scripting;

    @Inject
    protected NotificationPolicy notificationPolicy;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected EmailerAPI emailerAPI;

    @Inject
    protected Authentication authentication;

    /**
     * Classpath-relative script that builds each notification; it is run with a "transferLog"
     * binding and must return a Map containing "subject" and "body".
     */
    public static final String NOTIFICATION_SCRIPT_PATH =
            "scripts/archive/OfficeFileTransferLogNotification.groovy";

    protected Log log = LogFactory.getLog(OfficeFileTransferLogScheduler.class);

    @Override
    public void scheduledCheckTransferLogs() {
        if (!AppContext.isStarted() || !clusterManagerAPI.isMaster()) {
            return;
        }

        if (notificationPolicy.isNotificationAllowedNow()) {
            try {
                // The authentication session opened here is always closed in the finally block,
                // even if the query or a notification throws.
                authentication.begin();
                persistence.createTransaction().execute((Transaction.Runnable) em -> {
                    // The selection is: file in archive request or a later state, not yet
                    // returned, not yet notified, and due date before today, compared as
                    // dates only.
                    List<OfficeFileTransferLog> logs = em.createQuery(
                            "select c from ts$OfficeFileTransferLog c " +
                                    "   where c.officeFile.state >= ?1 " +
                                    "   and c.dueDate < ?2 " +
                                    "   and c.returnDate is null " +
                                    "   and c.overdueNotified = false")
                            .setParameter(1, OfficeFileState.IN_ARCHIVE_REQUEST.getId())
                            .setParameter(2, timeSource.currentTimestamp(), TemporalType.DATE)
                            .getResultList();

                    // Nothing to flag or send, so the transaction finishes without changes.
                    if (logs.isEmpty()) return;

                    for (OfficeFileTransferLog transferLog : logs) {
                        // A log whose archivist has no email still gets flagged as notified below,
                        // so the archivist is not reminded about it on later runs.
                        if (StringUtils.isNotBlank(transferLog.getIssuedBy().getEmail())) {
                            executeNotification(transferLog, transferLog.getIssuedBy().getEmail());
                        } else {
                            log.warn(String.format("Archivist email for user %s not specified. Email notification will not be sent",
                                    transferLog.getIssuedBy().getName()));
                        }
                        Correspondent receiver = transferLog.getReceiver();
                        // Receivers that are not Employees, or Employees without an email address,
                        // get no message. Their log is still flagged as notified.
                        if (receiver instanceof Employee && StringUtils.isNotBlank(((Employee) receiver).getEmail()))
                            executeNotification(transferLog, ((Employee) receiver).getEmail());
                        // The flag is set on entities loaded in this transaction, so it is saved
                        // together with the run, and the query's overdueNotified = false condition
                        // then excludes these logs.
                        transferLog.setOverdueNotified(true);
                    }

                });
            } finally {
                authentication.end();
            }
        }
    }

    /**
     * Runs the notification script once per recipient, so the archivist and the receiver each
     * trigger a separate script evaluation. The email is queued for asynchronous sending rather
     * than sent inline.
     */
    protected void executeNotification(OfficeFileTransferLog transferLog, String emailRecipient) {
        Binding binding = new Binding();
        binding.setVariable("transferLog", transferLog);
        Map<String, Object> result = (Map<String, Object>) scripting.runGroovyScript(
                NOTIFICATION_SCRIPT_PATH, binding);
        emailerAPI.sendEmailAsync(new EmailInfo(emailRecipient,
                (String) result.get("subject"), (String) result.get("body")));
    }


}
