/*
 * A process transition that also carries a notification action.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

public class NotificationProcessTransition extends ProcessTransition {

    protected NotificationAction notificationAction;

    public NotificationAction getNotificationAction() {
        return notificationAction;
    }

    /**
     * Returns this subtype, so a chain keeps access to the notification setter.
     */
    public NotificationProcessTransition setNotificationAction(NotificationAction notificationAction) {
        this.notificationAction = notificationAction;
        return this;
    }
}
