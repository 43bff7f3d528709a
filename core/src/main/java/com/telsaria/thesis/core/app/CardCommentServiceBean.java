/*
 * Serves card comment requests. Six of its methods hand the call straight to the injected comment
 * worker, which does the storing, caching and notification work. Two methods do their own work.
 * The suggestion lookup reads active users from the database, and the access method grants card
 * access to users who do not yet have it.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.fts.core.app.FtsManagerAPI;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("thesis_CardCommentService")
public class CardCommentServiceBean implements CardCommentService {
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Persistence persistence;
    @Inject
    protected TimeSource timeSource;

    @Inject
    protected CardCommentWorker cardCommentWorker;
    @Inject
    protected FtsManagerAPI ftsManager;
    @Inject
    protected PersistenceSecurity persistenceSecurity;

    @Override
    public TsCardComment persistCardComment(TsCardComment cardComment) {
        return cardCommentWorker.persistCardComment(cardComment);
    }

    @Nullable
    public List<User> getUsersForSuggestion(String startText, int countSuggestions) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            TypedQuery<User> query;
            if (StringUtils.isBlank(startText)) {
                query = em.createQuery(
                        "select u from sec$User u " +
                                "   where u.active=true " +
                                "order by u.firstName, u.lastName, u.name, u.login", User.class);
                // The security constraints are added before the query runs, so the suggestion list
                // only contains users the current session may read.
                persistenceSecurity.applyConstraints(query);
            } else {
                String likeText = "%" + startText + "%";
                query = em.createQuery(
                        "select u from sec$User u " +
                                "   where u.active=true " +
                                "   and (lower(u.firstName) like :startText1 " +
                                "   or lower(u.lastName) like :startText2 " +
                                "   or (u.firstName is null " +
                                "       and u.lastName is null " +
                                "       and (lower(u.name) like :startText3 " +
                                "       or lower(u.login) like :startText4))) " +
                                "order by u.firstName, u.lastName, u.name, u.login", User.class)
                        .setParameter("startText1", likeText.toLowerCase())
                        .setParameter("startText2", likeText.toLowerCase())
                        .setParameter("startText3", likeText.toLowerCase())
                        .setParameter("startText4", likeText.toLowerCase());
                persistenceSecurity.applyConstraints(query);
            }

            // A count of zero or less puts no cap on the result size.
            if (countSuggestions > 0) {
                query.setMaxResults(countSuggestions);
            }

            return query.getResultList();
        } finally {
            // The transaction is only ended, never committed, because this method only reads.
            tx.end();
        }
    }

    public List<TsCardComment> getAllNewCardComments() {
        return cardCommentWorker.getAllNewCardComments();
    }

    public void reindexCardComment(UUID entityId) {
        cardCommentWorker.reindexCardComment(entityId);
    }

    @Override
    public void permitSecurityAccess(Card card, List<User> users) {
        // The card security service is fetched by bean name when the method is called, not
        // injected.
        CardSecurityService cardSecurityService = AppBeans.get("docflow_CardSecurityService");
        List<SecurityItem> securityItems = cardSecurityService.getSecurityItems(card);
        List<User> isPermittedUsers = new ArrayList<>();
        for (SecurityItem securityItem : securityItems) {
            isPermittedUsers.add(securityItem.getUser());
        }
        for (User user : users) {
            if (!isPermittedUsers.contains(user)) {
                cardSecurityService.permitSecurityAccess(card, user);
            }
        }
    }

    public void updateCardComments(User user, Collection<UUID> cardCommentUserIds) {
        cardCommentWorker.updateCardComments(user, cardCommentUserIds);
    }

    public List<TsCardComment> getCardCommentsCreatedAfter(Card card, Date createdAfter) {
        return cardCommentWorker.getCardCommentsCreatedAfter(card, createdAfter);
    }

    /**
     * Only the worker's notification delay changes here. The worker's cache expiry is fixed when
     * the worker is constructed.
     */
    public void setCardCommentWorkerPeriod(int period) {
        cardCommentWorker.setPeriod(period);
    }
}
