/*
 * Declares service operations on CardInfo records: paged loading for given card ids, counts for
 * the current user, and the user ids that notifications cover.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;
import java.util.UUID;

public interface NotificationService {
    String NAME = "thesis_NotificationService";

    /**
     * firstResult and maxResults page through the records for the given card ids.
     */
    List<CardInfo> loadInfo(List<UUID> cardIds, int firstResult, int maxResults);

    long getCurrentUserCardInfoCount();

    long getCurrentUserCardInfoCount(List<UUID> userIds);

    List<UUID> getNotificationUserIds();
}
