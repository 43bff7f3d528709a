/*
 * Persists one registered mobile device: its identifiers, OS and app details, push notification
 * token and owning user. The device type is kept as a string id behind enum-typed accessors.
 * getCaption builds the display name from user, type and device id, and the name pattern names
 * that method together with the properties it reads.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.MobileDeviceType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ts$MobileDevice")
@Table(name = "TS_MOBILE_DEVICE")
@NamePattern("#getCaption|user,deviceId,type")
@EnableRestore
public class MobileDevice extends StandardEntity {

    private static final long serialVersionUID = 241232184734044260L;

    @Column(name = "IMEI", length = 64)
    protected String imei;

    @Column(name = "DEVICE_ID", length = 64, nullable = false)
    protected String deviceId;

    @Column(name = "OS_ID", length = 64)
    protected String osId;

    @Column(name = "OS_VERSION", length = 64)
    protected String osVersion;

    @Column(name = "APP_ID", length = 100)
    protected String appId;

    @Column(name = "APP_VERSION", length = 10)
    protected String appVersion;

    /**
     * Holds the enum's string id rather than the enum itself. getType and setType convert in both
     * directions, so anything reading the column directly sees ids, not enum constants.
     */
    @Column(name = "MOBILE_DEVICE_TYPE", length = 20, nullable = false)
    protected String type;

    /**
     * Fetched lazily. When the referenced user is deleted, the cascade policy deletes this device
     * too.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    @OnDeleteInverse(DeletePolicy.CASCADE)
    protected User user;

    @Column(name = "NOTIFICATION_TOKEN", length = 255)
    protected String notificationToken;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    /**
     * Converts the stored id back through MobileDeviceType.fromId on every call.
     */
    public MobileDeviceType getType() {
        return MobileDeviceType.fromId(type);
    }

    /**
     * Needs a non-null type, since its id is read here and the column is not nullable.
     */
    public void setType(MobileDeviceType type) {
        this.type = type.getId();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    /**
     * Joins the user name, the localized type caption and deviceId with ": ", leaving out missing
     * parts. For example, user "Ann", caption "Android" and device "X1" give "Ann: Android: X1",
     * while no user and no caption give just "X1".
     */
    public String getCaption() {
        String result = user == null ? "" : user.getName();
        String smartphoneType = AppBeans.get(Messages.class).getMessage(getType());
        // The separator is added only when a user name already started the result, so a missing
        // user gives no leading ": ".
        result += smartphoneType == null ? "" : (result.isEmpty() ? "" : ": ") + smartphoneType;
        return result.isEmpty() ? deviceId : (result + ": " + deviceId);
    }
}
