package com.telsaria.thesis.core.global;

import java.io.Serializable;

/**
 * A status the desktop assistant reported for an action (print, scan, sign) of a server session:
 * the session id and action name identify it, the status name and value carry the outcome.
 * Sent between cluster nodes, so it is serializable.
 */
public class AssistantIntegrationStatus implements Serializable {

    private static final long serialVersionUID = 2877405306218794385L;

    protected String sessionId;

    protected String actionName;

    protected String statusName;

    protected String value;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
