/*
 * Runs one sending pass over queued push notifications, returning a text report.
 */
package com.telsaria.thesis.core.app.notification.push;

public interface PushNotificationManagerAPI {
    String NAME = "ts_PushNotificationManagerAPI";

    String processQueuedNotifications();
}
