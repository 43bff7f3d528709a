/*
 * Serves card comments to mobile clients and creates new ones. Reads run a JPQL query limited to
 * the types from getCommentTypesIds and map the "browse" view results through
 * CardCommentPayloadManager. Creation resolves the optional parent, extracts mentioned user ids
 * from the text and grants those users access to the card. It then builds the comment with one
 * CardCommentUser link per addressee and persists it through CardCommentService. The stored
 * comment is reloaded by id, so the returned payload comes from the saved record.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.cardcomment;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardCommentPayload;
import com.telsaria.thesis.core.entity.CardCommentUser;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(MobileClientCardCommentsManager.NAME)
public class MobileClientCardCommentsManagerImpl implements MobileClientCardCommentsManager {

    /**
     * Captures the text between an opening parenthesis and the next closing one; for "name(abc)"
     * group 1 is "abc".
     */
    protected static final Pattern USER_ID_IN_BRACKETS_PATTERN = Pattern.compile("\\(([^)]+)\\)");

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected CardCommentService cardCommentService;

    @Inject
    protected CardCommentPayloadManager cardCommentPayloadManager;

    @Inject
    protected ViewRepository viewRepository;

    @Override
    public List<CardCommentPayload> loadCardCommentPayloads(Card card, Date lastChangeDate) {
        List<TsCardComment> cardCommentPayloads = loadCardComments(card, lastChangeDate);
        return cardCommentPayloadManager.convertToCardCommentPayload(cardCommentPayloads);
    }

    @Override
    public CardCommentPayload createCardComment(final Card card, final UUID commentParentId, final String comment) {
        // The parent lookup, the access grant and the persist call all run inside this callback's
        // transaction.
        CardComment cardComment = persistence.getTransaction().execute(new Transaction.Callable<CardComment>() {
            @Override
            public CardComment call(EntityManager em) {

                CardComment parentCardComment = null;
                if (commentParentId != null) {
                    // An id with no matching record leaves parentCardComment null, so the comment
                    // is stored without a parent.
                    parentCardComment = em.find(CardComment.class, commentParentId);
                }

                List<User> addressees = findAddressees(comment);
                TsCardComment newCardComment = createCardComment(card, parentCardComment, comment, addressees);

                // Access is granted only when the text mentions at least one user that exists in
                // the database.
                if(!addressees.isEmpty()) {
                    cardCommentService.permitSecurityAccess(card, addressees);
                }

                return cardCommentService.persistCardComment(newCardComment);
            }
        });
        // The payload is built from a fresh load by id in the "browse" view rather than from the
        // in-memory entity.
        return loadCardCommentPayload(cardComment.getId());
    }

    @Override
    public CardCommentPayload loadCardCommentPayload(final UUID cardCommentId) {
        // A null id returns null without opening a transaction; an id with no matching record also
        // yields null.
        if (cardCommentId == null) {
            return null;
        }
        return persistence.getTransaction().execute(new Transaction.Callable<CardCommentPayload>() {
            @Override
            public CardCommentPayload call(EntityManager em) {
                final TsCardComment cardComment = em.find(TsCardComment.class, cardCommentId, "browse");
                if (cardComment == null) {
                    return null;
                } else {
                    // The single comment is wrapped in a list so the list converter can be reused,
                    // and its only element is taken back out.
                    return cardCommentPayloadManager.convertToCardCommentPayload(Lists.newArrayList(cardComment)).get(0);
                }
            }
        });
    }

    @Override
    public List<String> getCommentTypesIds() {
        // Only CUSTOM and PROCESS comments are served, because loadCardComments binds this list to
        // the :types parameter.
        return Lists.newArrayList(CardCommentType.CUSTOM.getId(), CardCommentType.PROCESS.getId());
    }

    protected List<TsCardComment> loadCardComments(final Card card, final Date lastChangeDate) {
        return persistence.getTransaction().execute(new Transaction.Callable<List<TsCardComment>>() {
            @Override
            public List<TsCardComment> call(EntityManager em) {
                String queryString = "select c from ts$CardComment c where c.card.id = :cardId and c.commentType in :types ";
                if (lastChangeDate != null) {
                    // For an incremental load, soft deletion is switched off on this entity
                    // manager, so soft-deleted comments are included in the result as well.
                    em.setSoftDeletion(false);
                    // A comment matches when it was created or last updated at or after the given
                    // date.
                    queryString += "and (c.createTs >= :lastChangeDate or c.updateTs >=:lastChangeDate) ";
                }
                // Results are ordered by creation time, oldest first.
                queryString += "order by c.createTs";
                TypedQuery<TsCardComment> query = em.createQuery(queryString, TsCardComment.class);
                query.setParameter("cardId", card.getId());
                query.setParameter("types", getCommentTypesIds());
                if (lastChangeDate != null) {
                    query.setParameter("lastChangeDate", lastChangeDate);
                }
                query.setViewName("browse");
                return query.getResultList();
            }
        });
    }

    /**
     * Builds the unsaved entity. The type is always CUSTOM and the creation time comes from
     * TimeSource. The sender is the session's own user, while the substituted sender is the
     * session's current or substituted user. The addressee links point back to this same comment.
     */
    protected TsCardComment createCardComment(Card card, CardComment parentCardComment, String comment, List<User> addressees) {
        TsCardComment cardComment = metadata.create(TsCardComment.class);
        cardComment.setCreateTs(timeSource.currentTimestamp());
        cardComment.setCard(card);
        cardComment.setComment(comment);
        cardComment.setCommentType(CardCommentType.CUSTOM);
        cardComment.setParent(parentCardComment);
        UserSession userSession = userSessionSource.getUserSession();
        cardComment.setSender(userSession.getUser());
        cardComment.setSubstitutedSender(userSession.getCurrentOrSubstitutedUser());
        cardComment.setCardCommentUsers(createCardCommentUsers(cardComment, addressees));
        return cardComment;
    }

    /**
     * Returns null rather than an empty list when there are no addressees; otherwise it holds one
     * link per user, in the given order.
     */
    protected List<CardCommentUser> createCardCommentUsers(TsCardComment cardComment, List<User> addressees) {
        List<CardCommentUser> cardCommentUsers = null;
        if (!addressees.isEmpty()) {
            cardCommentUsers = new ArrayList<>();
            for (User user : addressees) {
                cardCommentUsers.add(createCardCommentUser(cardComment, user));
            }
        }

        return cardCommentUsers;
    }

    protected CardCommentUser createCardCommentUser(TsCardComment cardComment, User user) {
        CardCommentUser cardCommentUser = metadata.create(CardCommentUser.class);
        cardCommentUser.setCardComment(cardComment);
        cardCommentUser.setUser(user);
        return cardCommentUser;
    }

    /**
     * Collects user ids from both mention patterns defined on TsCardComment, then loads the
     * matching users in a single query. With no ids, an empty list is returned and no transaction
     * is opened. An id repeated in the text, or matched by both patterns, still yields that user
     * once, because the query selects users whose id is in the list. Ids with no matching user are
     * dropped.
     */
    protected List<User> findAddressees(String comment) {
        final List<UUID> addresseesUserIds = new ArrayList<>();

        addUsersToAddresseesFromCommentIfPatternIsMatched(addresseesUserIds, comment, TsCardComment.AT_COMMERCIAL_USER_NAME_IN_COMMENT_PATTERN);
        addUsersToAddresseesFromCommentIfPatternIsMatched(addresseesUserIds, comment, TsCardComment.PLUS_USER_NAME_IN_COMMENT_PATTERN);

        return addresseesUserIds.isEmpty() ?
                Collections.<User>emptyList() :
                persistence.getTransaction().execute(new Transaction.Callable<List<User>>() {
                    @Override
                    public List<User> call(EntityManager em) {
                        return em.createQuery("select u from sec$User u where u.id in :ids", User.class)
                                .setParameter("ids", addresseesUserIds)
                                .getResultList();
                    }
                });
    }

    /**
     * For each match that has a first group, only the first parenthesised text inside the whole
     * match is parsed as a UUID and appended. Matches without parentheses add nothing. For
     * example, a match "x(abc)(def)" contributes only the text "abc".
     */
    protected void addUsersToAddresseesFromCommentIfPatternIsMatched(List<UUID> addresseesUserIds, String comment, Pattern pattern) {
        Matcher userMatcher = pattern.matcher(comment);
        while (userMatcher.find()) {
            if ((userMatcher.group(0) != null) && (userMatcher.group(1) != null)) {
                Matcher userIdMatcher = USER_ID_IN_BRACKETS_PATTERN.matcher(userMatcher.group(0));
                if (userIdMatcher.find()) {
                    addresseesUserIds.add(UuidProvider.fromString(userIdMatcher.group(1)));
                }
            }
        }
    }
}
