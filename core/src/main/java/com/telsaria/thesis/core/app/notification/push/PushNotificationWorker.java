/*
 * Defines how push notifications are created, loaded and updated. Creation queues one notification
 * per device, and the sending pass loads queued ones and records each outcome through setStatus. A
 * card info can also cancel its queued notifications.
 */
package com.telsaria.thesis.core.app.notification.push;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationStatus;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;

public interface PushNotificationWorker {
    String NAME = "ts_PushNotificationWorker";

    boolean isEnabled();

    boolean isCardCommentPushEnabled();

    List<PushNotification> createPushNotifications(User user, Card card, PushNotificationType type, String message, CardInfo cardInfo);

    List<PushNotification> loadQueuedNotifications();

    /**
     * Writes the given status for every listed notification; an empty list changes nothing.
     */
    void setStatus(List<PushNotification> pushNotifications, PushNotificationStatus status);

    /**
     * Cancels queued push notifications of the given card info.
     *
     * @param unlink whether to detach the notifications from the card info
     */
    void cancelPushNotificationByCardInfo(CardInfo cardInfo, boolean unlink);
}
