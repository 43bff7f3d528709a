/*
 * Contract for loading and counting card info notifications for the current user and the users
 * they substitute. Its implementation is registered under NAME.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface NotificationWorker {

    String NAME = "thesis_NotificationWorker";

    List<CardInfo> loadCardInfos(List<UUID> notificationUserIds, int firstResult, int maxResults);

    List<CardInfo> loadCardInfosForMobileClient(List<UUID> notificationUserIds, int firstResult, int maxResults,
                                                Date lastChangeDate);

    long getCurrentUserCardInfoCount();

    long getCurrentUserCardInfoCount(List<UUID> userIds);

    List<UUID> getNotificationUserIds();
}
