package com.telsaria.thesis.core.app.notification.push.service.dto;

import java.util.UUID;

/**
 * The result of one notification of a push request: its id and whether it was delivered (with the
 * service's error where not).
 */
public class SendPushResult {

    protected UUID id;
    protected Boolean success;
    protected String error;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "SendPushResult{id=" + id + ", success=" + success + ", error=" + error + '}';
    }
}
