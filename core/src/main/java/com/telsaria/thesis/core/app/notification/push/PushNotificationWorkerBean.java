/*
 * Spring bean that stores and updates push notification entities. createPushNotifications queues
 * one notification per device of a user that has a notification token, each in its own
 * transaction. loadQueuedNotifications returns queued notifications older than the configured
 * delay, and setStatus rewrites statuses with native SQL. cancelPushNotificationByCardInfo cancels
 * the queued notifications of a card info and can detach them. Message text is trimmed and
 * shortened to at most 600 characters before it is stored.
 */
package com.telsaria.thesis.core.app.notification.push;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.MobileDeviceWorker;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.entity.mobile.MobileDevice;
import com.telsaria.thesis.core.entity.mobile.push.PushNotification;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationStatus;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(PushNotificationWorker.NAME)
public class PushNotificationWorkerBean implements PushNotificationWorker {
    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;
    @Inject
    protected MobileDeviceWorker mobileDeviceWorker;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected TimeSource timeSource;

    protected Log log = LogFactory.getLog(PushNotificationWorkerBean.class);

    /**
     * The config is read on every call rather than kept in a field.
     */
    @Override
    public boolean isEnabled() {
        return AppBeans.get(Configuration.class).getConfig(PushNotificationConfig.class).isEnabled();
    }

    @Override
    public boolean isCardCommentPushEnabled() {
        return AppBeans.get(Configuration.class).getConfig(PushNotificationConfig.class).isCardCommentPushEnabled();
    }

    @Override
    public List<PushNotification> createPushNotifications(final User user, final Card card,
                                                          final PushNotificationType type, String message,
                                                          final CardInfo cardInfo) {
        List<PushNotification> notifications = Lists.newArrayList();
        
        // A card the mobile client metadata manager does not allow to unload produces no
        // notifications, and an empty list is returned.
        if(!mobileClientMetadataManager.isCardAvailableToUnload(card)) 
            return notifications;
        
        List<MobileDevice> mobileDevices = mobileDeviceWorker.loadUserMobileDevices(user);
        if(CollectionUtils.isEmpty(mobileDevices))
            return notifications;

        // The message is shortened once here, so every device gets the same text.
        final String pushMessage = getPushMessage(message);

        for (final MobileDevice device : mobileDevices) {
            // A device without a notification token cannot receive a push and is skipped.
            if(!isAvailableToCreatePushNotification(device))
                continue;

            // Each notification is persisted and committed in its own transaction, so those made
            // for earlier devices stay saved if a later one fails.
            PushNotification pushNotification = persistence.getTransaction().execute(new Transaction.Callable<PushNotification>() {
                @Override
                public PushNotification call(EntityManager em) {
                    PushNotification pushNotification =
                            createPushNotification(user, device, type, card, pushMessage, cardInfo);
                    em.persist(pushNotification);
                    return pushNotification;
                }
            });

            notifications.add(pushNotification);
        }

        return notifications;
    }

    @Override
    public List<PushNotification> loadQueuedNotifications() {
        PushNotificationConfig config = AppBeans.get(Configuration.class).getConfig(PushNotificationConfig.class);
        int delayInSeconds = config.getDelay();
        // This is the cutoff time. With the default 180-second delay and a current time of
        // 1,000,000 ms, before is 1,000,000 - 180,000 = 820,000 ms, so only notifications created
        // earlier than that are loaded.
        final Date before = new Date(timeSource.currentTimeMillis() - delayInSeconds * 1000);
        final List<PushNotification> notifications = persistence.getTransaction().execute(em -> {
            // Results come oldest first, and the status is compared by its stored id, the same id
            // that setStatus writes.
            final String query =
                    "select n from ts$PushNotification n " +
                            "   where n.status = :status " +
                            "   and n.createTs < :before " +
                            "order by n.createTs";
            return em.createQuery(query, PushNotification.class)
                    .setParameter("status", PushNotificationStatus.QUEUED.getId())
                    .setParameter("before", before)
                    .setViewName("toSend")
                    .getResultList();
        });
        return notifications;
    }

    @Override
    public void setStatus(List<PushNotification> pushNotifications, PushNotificationStatus status) {
        // The converter turns the UUID into the form the database driver expects for the native ID
        // parameter.
        final DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
        // All updates run in one transaction. They go straight to the table, so the passed entity
        // objects keep their old status in memory.
        persistence.getTransaction().execute((EntityManager em) -> {
            for (PushNotification pushNotification : pushNotifications) {
                Object idSqlObject = dbTypeConverter.getSqlObject(pushNotification.getId());
                em.createNativeQuery("update TS_PUSH_NOTIFICATION set STATUS = ? where ID = ?")
                        .setParameter(1, status.getId())
                        .setParameter(2, idSqlObject)
                        .executeUpdate();
            }
        });
    }

    @Override
    public void cancelPushNotificationByCardInfo(final CardInfo cardInfo, final boolean unlink) {
        persistence.getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager entityManager) {
                // Loads every notification of the card info regardless of status. Only QUEUED ones
                // are cancelled, while unlink detaches all of them, and changes to these managed
                // entities are saved when the transaction commits.
                List<PushNotification> notifications = entityManager.createQuery("select n from ts$PushNotification n " +
                        "where n.cardInfo.id = :cardInfoId", PushNotification.class)
                        .setParameter("cardInfoId", cardInfo.getId())
                        .getResultList();
                if (CollectionUtils.isNotEmpty(notifications)) {
                    for (PushNotification notification : notifications) {
                        if (PushNotificationStatus.QUEUED == notification.getStatus()) {
                            notification.setStatus(PushNotificationStatus.CANCEL);
                        }
                        if (unlink) {
                            notification.setCardInfo(null);
                        }
                    }
                }
            }
        });
    }

    protected PushNotification createPushNotification(User user, MobileDevice mobileDevice,
                                                      PushNotificationType type, Card card,
                                                      String message, CardInfo cardInfo) {
        final PushNotification pushNotification = metadata.create(PushNotification.class);
        pushNotification.setUser(user);
        pushNotification.setMobileDevice(mobileDevice);
        pushNotification.setType(type);
        pushNotification.setCard(card);
        // Caps the stored message at 600 characters, the same limit getPushMessage applies.
        pushNotification.setMessage(message.length() > 600 ? message.substring(0, 600) : message);
        pushNotification.setStatus(PushNotificationStatus.QUEUED);
        pushNotification.setCardInfo(cardInfo);

        return pushNotification;
    }

    protected boolean isAvailableToCreatePushNotification(MobileDevice mobileDevice) {
        // Only a null or empty token rules a device out; a token made of spaces still passes.
        return StringUtils.isNotEmpty(mobileDevice.getNotificationToken());
    }

    /**
     * Trims the text, then shortens anything longer than 600 characters with an ellipsis. Text
     * ending in a closing parenthesis is abbreviated to 599 and the parenthesis is re-appended.
     * For example, a 700-character message ending in ')' becomes 596 characters, then '...', then
     * ')', 600 in total.
     */
    protected String getPushMessage(String message) {
        final int maxMessageLength = 600;
        message = message.trim();
        if (message.length() > maxMessageLength) {
            // keep a trailing closing parenthesis after abbreviation
            if (message.endsWith(")")) {
                message = StringUtils.abbreviate(message, maxMessageLength - 1).concat(")");
            } else {
                message = StringUtils.abbreviate(message, maxMessageLength);
            }
        }
        return message;
    }

}
