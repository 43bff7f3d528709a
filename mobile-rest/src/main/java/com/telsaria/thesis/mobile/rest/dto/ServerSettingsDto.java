/*
 * Holds server-side settings sent to the mobile client: two request timeouts, an upload size limit
 * and a default priority id. Each value has a getter and a setter that returns this, so several
 * values can be set in one chained expression.
 */
package com.telsaria.thesis.mobile.rest.dto;

import java.io.Serializable;
import java.util.UUID;

public class ServerSettingsDto implements Serializable {

    /**
     * The int fields stay 0 and defaultPriorityId stays null until a setter is called; no setter
     * checks ranges or units.
     */
    protected int requestTimeout;
    protected int fileRequestTimeout;
    protected int maxUploadSizeMb;
    protected UUID defaultPriorityId;

    public ServerSettingsDto() {}

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public ServerSettingsDto setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    public int getFileRequestTimeout() {
        return fileRequestTimeout;
    }

    public ServerSettingsDto setFileRequestTimeout(int fileRequestTimeout) {
        this.fileRequestTimeout = fileRequestTimeout;
        return this;
    }

    public int getMaxUploadSizeMb() {
        return maxUploadSizeMb;
    }

    public ServerSettingsDto setMaxUploadSizeMb(int maxUploadSizeMb) {
        this.maxUploadSizeMb = maxUploadSizeMb;
        return this;
    }

    public UUID getDefaultPriorityId() {
        return defaultPriorityId;
    }

    public ServerSettingsDto setDefaultPriorityId(UUID defaultPriorityId) {
        this.defaultPriorityId = defaultPriorityId;
        return this;
    }
}
