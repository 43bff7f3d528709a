/*
 * Lets an operator send a test push message to every registered mobile device of one user through
 * a JMX operation. The user id string is turned into a UUID, the user is loaded in a transaction,
 * and then the user's devices are loaded. One unsaved PushNotification is built per device that
 * has a notification token, and the whole batch goes to the sender bean in one call. Every
 * outcome, including the sender's reply, comes back to the JMX caller as a plain status string.
 */
package com.telsaria.thesis.core.app.notification.push.jmx;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.MobileDeviceWorker;
import com.telsaria.thesis.core.app.notification.push.PushNotificationConfig;
import com.telsaria.thesis.core.app.notification.push.service.PushNotificationSenderAPI;
import com.telsaria.thesis.core.app.notification.push.service.dto.SendPushResponse;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;

import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(PushNotificationManagerJmxMBean.NAME)
public class PushNotificationManagerJmx implements PushNotificationManagerJmxMBean {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MobileDeviceWorker mobileDeviceWorker;

    @Inject
    protected PushNotificationSenderAPI pushNotificationSender;

    protected Log log = LogFactory.getLog(PushNotificationManagerJmx.class);



    @Override
    public String sendPushNotification(String userId, String message) {
        // The enabled flag is checked here so the caller gets a readable reason; the sender checks
        // the same flag again and would return null.
        PushNotificationConfig config = AppBeans.get(Configuration.class).getConfig(PushNotificationConfig.class);
        if (!config.isEnabled()) {
            return "Push notifications are disabled";
        }

        // A string that is not a UUID makes UUID.fromString throw IllegalArgumentException, which
        // ends the operation before any lookup.
        final UUID id = UUID.fromString(userId);
        User user = persistence.getTransaction().execute(new Transaction.Callable<User>() {
            @Override
            public User call(EntityManager em) {
                return em.find(User.class, id);
            }
        });
        if (user == null) {
            return "user not found";
        }

        List<MobileDevice> mobileDevices = mobileDeviceWorker.loadUserMobileDevices(user);
        if (mobileDevices.isEmpty()) {
            return "mobile devices not found";
        }

        List<PushNotification> pushNotifications = Lists.newArrayList();
        for (MobileDevice mobileDevice : mobileDevices) {
            // A device without a token cannot be addressed, so it gets no notification; the user
            // may still have other devices that do.
            if (StringUtils.isBlank(mobileDevice.getNotificationToken())) {
                continue;
            }

            PushNotification pushNotification = metadata.create(PushNotification.class);
            pushNotification.setUser(user);
            pushNotification.setMobileDevice(mobileDevice);
            pushNotification.setType(PushNotificationType.SIMPLE);
            // Messages are cut to 600 characters: a 750-character text keeps characters 0 to 599,
            // and a 40-character text is kept whole.
            pushNotification.setMessage(message.length() > 600 ? message.substring(0, 600) : message);
            pushNotifications.add(pushNotification);
        }

        if (pushNotifications.isEmpty()) {
            return "no mobile devices with notification token";
        }

        // The sender can return null, in which case the caller sees "response =\nnull".
        SendPushResponse response = pushNotificationSender.sendPushNotifications(pushNotifications);
        return "response =\n" + response;
    }
}
