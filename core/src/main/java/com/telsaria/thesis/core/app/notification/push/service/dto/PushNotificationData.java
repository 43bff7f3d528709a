/*
 * A plain mutable bean: every field starts null and is set through its setter with no checks, and
 * nothing here ties the fields to one another.
 */
package com.telsaria.thesis.core.app.notification.push.service.dto;

import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;
import com.telsaria.thesis.core.enums.MobileDeviceType;

import java.util.UUID;

/**
 * One notification of a push request: the device (type and token), the text and what it is about;
 * the id comes back in the result of that notification.
 */
public class PushNotificationData {

    /**
     * Chosen by whoever builds the request; matching it against SendPushResult.getId is the only
     * way to tell which entry a result belongs to.
     */
    protected UUID id;
    protected MobileDeviceType deviceType;
    protected String token;
    protected PushNotificationType type;
    protected String message;
    protected UUID cardId;
    /**
     * Kept apart from id: id pairs an entry with its result, while this is a separate reference
     * carried alongside.
     */
    protected UUID notificationId;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public MobileDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(MobileDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public PushNotificationType getType() {
        return type;
    }

    public void setType(PushNotificationType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public UUID getCardId() {
        return cardId;
    }

    public void setCardId(UUID cardId) {
        this.cardId = cardId;
    }

    public UUID getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(UUID notificationId) {
        this.notificationId = notificationId;
    }
}
