/*
 * Runs one sending pass over queued push notifications and returns a line-by-line text report of
 * it. Notifications old enough to send are loaded through the worker. Those whose device now
 * belongs to no user or to a different user are marked USER_UNLINKED, and the rest are marked
 * SENDING and passed in one batch to the sender. Each result in the response is matched back by id
 * to mark its notification SENT or NOT_SENT, while a missing or empty response marks the whole
 * batch NOT_SENT.
 */
package com.telsaria.thesis.core.app.notification.push;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.notification.push.service.PushNotificationSenderAPI;
import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushResponse;
import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushResult;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationStatus;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(PushNotificationManagerAPI.NAME)
public class PushNotificationManager implements PushNotificationManagerAPI {

    @Inject
    protected Authentication authentication;
    @Inject
    protected PushNotificationWorker pushNotificationWorker;
    @Inject
    protected PushNotificationSenderAPI pushNotificationSender;

    protected Log log = LogFactory.getLog(PushNotificationManager.class);

    @Override
    public String processQueuedNotifications() {
        // These early checks return a message instead of throwing, and nothing is loaded or
        // changed in either case.
        if(!AppContext.isStarted())
            return "App not started!";

        if(!pushNotificationWorker.isEnabled())
            return "Push notifications disabled";

        StringBuilder sb = new StringBuilder();
        try {
            // Worker calls run inside an authenticated session. The inner finally ends it even
            // when a step throws, before the outer catch turns the error into the returned
            // message.
            authentication.begin();
            try {
                // load queued
                List<PushNotification> notifications = Lists.newArrayList(pushNotificationWorker.loadQueuedNotifications());
                sb.append(String.format("%s queued notifications loaded\n", notifications.size()));

                // set 'user unlinked' status for notifications with unlinked devices
                List<PushNotification> withUnlinkedDevice = getPushNotificationsWithUnlinkedDevice(notifications);
                if(!withUnlinkedDevice.isEmpty()) {
                    pushNotificationWorker.setStatus(withUnlinkedDevice, PushNotificationStatus.USER_UNLINKED);
                    sb.append(String.format("%s notifications marked as USER_UNLINKED\n", withUnlinkedDevice.size()));
                }
                // Removal relies on the entities' equals. Afterwards only notifications whose
                // device is still linked to their user, or that have no user, remain.
                notifications.removeAll(withUnlinkedDevice);

                if(!notifications.isEmpty()) {
                    // set 'sending' status
                    pushNotificationWorker.setStatus(notifications, PushNotificationStatus.SENDING);
                    sb.append(String.format("Sending %s notifications\n", notifications.size()));

                    // Notifications are indexed by id so each result from the sender can be
                    // matched back to its notification.
                    Map<UUID, PushNotification> pushNotificationMap = Maps.newHashMap();
                    for (PushNotification pushNotification : notifications) {
                        pushNotificationMap.put(pushNotification.getId(), pushNotification);
                    }

                    // send notifications
                    SendPushResponse sendPushResponse = pushNotificationSender.sendPushNotifications(notifications);
                    if(sendPushResponse == null || CollectionUtils.isEmpty(sendPushResponse.getResults())) {
                        // no results: mark all as not sent
                        pushNotificationWorker.setStatus(notifications, PushNotificationStatus.NOT_SENT);
                        sb.append(String.format("Response is empty, %s notifications not sent\n", notifications.size()));
                    } else {
                        List<PushNotification> sentNotifications = Lists.newArrayList();
                        List<PushNotification> notSentNotifications = Lists.newArrayList();
                        for (SendPushResult result : sendPushResponse.getResults()) {
                            PushNotification pushNotification = pushNotificationMap.get(result.getId());
                            // A null success flag counts as not sent.
                            if(BooleanUtils.isTrue(result.getSuccess()))
                                sentNotifications.add(pushNotification);
                            else
                                notSentNotifications.add(pushNotification);
                        }

                        // Two status updates are made, one per outcome; a notification the
                        // response does not mention keeps SENDING.
                        pushNotificationWorker.setStatus(sentNotifications, PushNotificationStatus.SENT);
                        pushNotificationWorker.setStatus(notSentNotifications, PushNotificationStatus.NOT_SENT);
                        sb.append(String.format("%s notifications sent\n", sentNotifications.size()));
                        sb.append(String.format("%s notifications not sent\n", notSentNotifications.size()));
                    }
                }
            } finally {
                authentication.end();
            }
        } catch(Throwable e) {
            log.error("Error", e);
            return e.getMessage();
        }
        log.debug(sb.toString());
        return sb.toString();
    }

    /**
     * Picks notifications that have a user but whose device's current user is missing or
     * different; notifications without a user are never picked. For example, a device relinked
     * from user A to user B makes A's queued notifications for that device unlinked.
     */
    protected List<PushNotification> getPushNotificationsWithUnlinkedDevice(List<PushNotification> pushNotifications) {
        List<PushNotification> notificationWithUnlinkedDevice = Lists.newArrayList();
        for (PushNotification pushNotification : pushNotifications) {
            User user = pushNotification.getUser();
            MobileDevice mobileDevice = pushNotification.getMobileDevice();
            if(user != null && (mobileDevice.getUser() == null || !user.equals(mobileDevice.getUser())))
                notificationWithUnlinkedDevice.add(pushNotification);
        }
        return notificationWithUnlinkedDevice;
    }
}
