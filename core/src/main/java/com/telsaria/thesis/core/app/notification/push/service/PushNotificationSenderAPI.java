/*
 * Contract for sending a batch of push notifications and returning the push service's parsed
 * reply.
 */
package com.telsaria.thesis.core.app.notification.push.service;

import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushResponse;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;

import java.util.List;

public interface PushNotificationSenderAPI {

    String NAME = "ts_PushNotificationSenderAPI";

    SendPushResponse sendPushNotifications(List<PushNotification> pushNotifications);
}
