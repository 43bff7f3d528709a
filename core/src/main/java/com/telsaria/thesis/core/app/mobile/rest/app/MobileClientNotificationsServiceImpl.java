/*
 * Exposes mobile notification endpoints that read card infos for a user through the notification
 * worker and delete a single card info by its string id. Deletion reports its outcome as an HTTP
 * status instead of throwing.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.NotificationWorker;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientNotificationsService;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service("thesis_mobileClientNotificationsService")
public class MobileClientNotificationsServiceImpl implements MobileClientNotificationsService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected NotificationWorker notificationWorker;

    @Override
    public List<CardInfo> loadCardInfos(UUID userId, int firstResult, int maxResults, Date lastChangeDate) {

        // Wraps the single user id in a list for the worker's multi-user lookup, and passes paging
        // and the change date through unchanged.
        return notificationWorker.loadCardInfosForMobileClient(Lists.newArrayList(userId), firstResult, maxResults, lastChangeDate);
    }

    @Override
    public HttpStatus removeCardInfo(String cardInfoId) {
        Transaction tx = persistence.getTransaction();
        HttpStatus result;
        try {
            EntityManager em = persistence.getEntityManager();
            // UUID.fromString throws IllegalArgumentException on a malformed id, which is mapped
            // to BAD_REQUEST below. An id that is valid but unknown deletes nothing and still
            // returns OK.
            CardInfo cardInfo = em.find(CardInfo.class, UUID.fromString(cardInfoId));
            if (cardInfo != null) {
                em.remove(cardInfo);
            }
            tx.commit();

            result = HttpStatus.OK;
        } catch (IllegalArgumentException e) {
            result = HttpStatus.BAD_REQUEST;
        } finally {
            tx.end();
        }
        return result;
    }
}
