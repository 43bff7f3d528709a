/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.exception.SmsException;
import com.telsaria.workflow.core.exception.TransientSmsException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The SMS queue, kept in memory: {@link #addSmsToQueue} queues a message (the notification matrix's Sms cells),
 * {@link #queueSmsToSend()} (the scheduled task {@code workflow_SmsManager.queueSmsToSend}) sends the queued ones
 * through the {@link SmsProvider} and keeps on each what came back: the gateway's id, or the error. A
 * {@link TransientSmsException} leaves the message queued for the next run; any other failure ends it.
 */
@Component(SmsManager.NAME)
public class SmsManager {

    public static final String NAME = "workflow_SmsManager";

    private static final Log log = LogFactory.getLog(SmsManager.class);

    @Inject
    protected SmsProvider smsProvider;

    private final Queue<SendingSms> queue = new ConcurrentLinkedQueue<>();

    public SendingSms addSmsToQueue(String phone, String text) {
        SendingSms sms = new SendingSms(phone, text);
        queue.add(sms);
        return sms;
    }

    /** Sends each message queued before this run once. */
    public void queueSmsToSend() {
        for (int i = queue.size(); i > 0; i--) {
            SendingSms sms = queue.poll();
            if (sms == null)
                return;
            try {
                sms.smsId = smsProvider.sendSms(sms.phone, sms.text);
                sms.error = null;
                log.info("SMS to " + sms.phone + " sent, gateway id " + sms.smsId);
            } catch (TransientSmsException e) {
                sms.error = e.getCode() + " " + e.getMessage();
                queue.add(sms);
                log.warn("SMS to " + sms.phone + " not sent, queued for the next run: " + sms.error);
            } catch (SmsException | RuntimeException e) {
                sms.error = e instanceof SmsException ? ((SmsException) e).getCode() + " " + e.getMessage() : e.toString();
                log.error("SMS to " + sms.phone + " refused, not sent: " + sms.error);
            }
        }
    }

    /** A queued message and what the gateway answered: its id once sent, else the last error. */
    public static class SendingSms {

        private final String phone;
        private final String text;
        private volatile String smsId;
        private volatile String error;

        SendingSms(String phone, String text) {
            this.phone = phone;
            this.text = text;
        }

        public String getSmsId() {
            return smsId;
        }

        public String getError() {
            return error;
        }
    }
}
