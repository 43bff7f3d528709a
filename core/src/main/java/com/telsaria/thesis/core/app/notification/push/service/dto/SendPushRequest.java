package com.telsaria.thesis.core.app.notification.push.service.dto;

import java.util.List;

/**
 * A batch of push notifications for the push service, with the service credentials and whether the
 * production channel is used.
 */
public class SendPushRequest {

    protected String login;
    protected String password;
    protected boolean production;
    protected List<PushNotificationData> notifications;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public List<PushNotificationData> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<PushNotificationData> notifications) {
        this.notifications = notifications;
    }
}
