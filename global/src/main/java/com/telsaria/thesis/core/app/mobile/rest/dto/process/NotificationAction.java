/*
 * Holds a notification for a transition: the id of a handler and the message text.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;

public class NotificationAction implements Serializable {

    protected String handlerId;

    protected String message;

    public String getHandlerId() {
        return handlerId;
    }

    /**
     * The setters return the action so they can be chained.
     */
    public NotificationAction setHandlerId(String handlerId) {
        this.handlerId = handlerId;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public NotificationAction setMessage(String message) {
        this.message = message;
        return this;
    }
}
