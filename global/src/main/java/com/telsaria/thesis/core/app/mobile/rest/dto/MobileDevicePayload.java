/*
 * Holds the device data a mobile client sends to register or unlink a device. It is a serializable
 * bean of getters and setters, with no validation of its own.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.telsaria.thesis.core.enums.MobileDeviceType;
import java.io.Serializable;

/**
 * Device the mobile client registers or unlinks; read from the request body (snake_case JSON).
 */
public class MobileDevicePayload implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 698770324005709389L;

    /**
     * deviceId and imei are separate values, and nothing here derives one from the other.
     */
    protected String deviceId;
    protected String imei;
    protected String osId;
    protected String osVersion;
    protected String appId;
    protected String appVersion;
    /**
     * The device type is the only field typed as an enum; all the other fields are plain strings.
     */
    protected MobileDeviceType type;
    protected String notificationToken;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getOsId() {
        return osId;
    }

    public void setOsId(String osId) {
        this.osId = osId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public MobileDeviceType getType() {
        return type;
    }

    public void setType(MobileDeviceType type) {
        this.type = type;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
}
