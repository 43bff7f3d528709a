/*
 * Before a CardInfo is deleted, asks PushNotificationWorker to cancel the push notification tied
 * to it.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.thesis.core.app.notification.push.PushNotificationWorker;
import com.telsaria.workflow.core.entity.CardInfo;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Listener for disabling push notification when card info was removed
 */
@Component(CardInfoEntityListener.NAME)
public class CardInfoEntityListener implements BeforeDeleteEntityListener<CardInfo> {

    public static final String NAME = "thesis_CardInfoEntityListener";

    @Inject
    protected PushNotificationWorker pushNotificationWorker;

    @Override
    public void onBeforeDelete(CardInfo entity, EntityManager entityManager) {
        // The second argument is true only when the entity has no deleteTs value yet.
        pushNotificationWorker.cancelPushNotificationByCardInfo(entity, entity.getDeleteTs() == null);
    }
}
