/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import java.io.Serializable;
import java.util.Map;

/** Subject and body of a notification. */
public class NotificationMatrixMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subject;
    private String body;

    public NotificationMatrixMessage(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Makes the message of a notification from its parameters (card, user, ...). */
    public interface MessageGenerator extends Serializable {
        NotificationMatrixMessage generateMessage(Map<String, Object> parameters);
    }
}
