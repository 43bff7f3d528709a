/*
 * Service facade that passes each call unchanged to NotificationWorker. It exposes paged loading
 * of card infos, counts for the current user or given user ids, and the list of user ids whose
 * notifications the current user sees.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_NotificationService")
public class NotificationServiceBean implements NotificationService {

    @Inject
    protected NotificationWorker notificationWorker;

    /**
     * A firstResult or maxResults of zero or less turns off the offset or limit in the worker.
     */
    public List<CardInfo> loadInfo(List<UUID> notificationUserIds, int firstResult, int maxResults) {
        return notificationWorker.loadCardInfos(notificationUserIds, firstResult, maxResults);
    }

    public long getCurrentUserCardInfoCount() {
        return notificationWorker.getCurrentUserCardInfoCount();
    }

    public long getCurrentUserCardInfoCount(List<UUID> userIds) {
        return notificationWorker.getCurrentUserCardInfoCount(userIds);
    }

    public List<UUID> getNotificationUserIds() {
        return notificationWorker.getNotificationUserIds();
    }
}
