/*
 * Stores card comments and queues each one for full-text indexing. It tracks which comments were
 * added to each card, using an in-memory cache that is shared with other cluster nodes through
 * broadcast messages. New entries are recorded locally and sent to the cluster; messages from
 * other nodes go through the same synchronized method. Callers read the cache either for comments
 * not yet handed out or for comments newer than a given time. A separate notification pass takes
 * comments older than the period that still have unread recipients. It emails and push-notifies
 * each recipient, writes a CardInfo for them, and marks their recipient rows read.
 */
package com.telsaria.thesis.core.app;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.FtsSender;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.security.app.Authenticated;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.notification.push.PushNotificationWorker;
import com.telsaria.thesis.core.config.CardCommentConfig;
import com.telsaria.thesis.core.entity.CardCommentUser;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.entity.mobile.push.PushNotificationType;
import com.telsaria.thesis.core.global.cardcommentcreator.CardCommentUserName;
import com.telsaria.workflow.core.app.WfMailWorker;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.Proc;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("thesis_CardCommentWorker")
public class CardCommentWorkerBean implements CardCommentWorker {
    protected static Log log = LogFactory.getLog(CardCommentWorker.class);

    /**
     * Used as the activity value of every CardInfo written for a comment notification.
     */
    public static final String COMMENT_ACTIVITY = "Comment";

    @Inject
    protected CardCommentUserName cardCommentUserName;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Persistence persistence;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected WfMailWorker wfMailWorker;
    @Inject
    protected CardCommentConfig cardCommentConfig;
    @Inject
    protected Resources resources;
    @Inject
    protected Scripting scripting;
    @Inject
    protected FtsSender ftsSender;
    @Inject
    protected PushNotificationWorker pushNotificationWorker;

    /**
     * Length of the notification delay in minutes. The constructor also uses it to set how long
     * cache entries live.
     */
    private int period;

    /**
     * Maps a card id to the include messages recorded for that card. Each entry expires period + 1
     * minutes after it was last written. For example, a period of 5 gives a 6-minute lifetime, one
     * minute longer than the notification delay.
     */
    protected Cache<UUID, List<CardCommentIncludeMsg>> cardCommentIncludes;

    protected ClusterManagerAPI clusterManager;

    public CardCommentWorkerBean(int period) {
        this.period = period;
        // The cache is built once here. A later setPeriod call does not change its expiry.
        cardCommentIncludes = CacheBuilder.newBuilder()
                .expireAfterWrite(period + 1, TimeUnit.MINUTES)
                .build();
    }

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        // The listener is registered as soon as the cluster manager is injected. Messages from
        // other nodes then go through the same synchronized method as local ones.
        clusterManager.addListener(CardCommentIncludeMsg.class, new ClusterListenerAdapter<CardCommentIncludeMsg>() {
            @Override
            public void receive(CardCommentIncludeMsg message) {
                receiveCardCommentInclude(message);
            }
        });
    }

    /**
     * The list is mutated in place and then put back, which restarts its write-based expiry. Both
     * the check-then-put and the ArrayList add are synchronized on this bean.
     */
    protected synchronized void receiveCardCommentInclude(CardCommentIncludeMsg message) {
        List<CardCommentIncludeMsg> cardComments = cardCommentIncludes.getIfPresent(message.cardId);
        // A missing entry and an empty list are treated the same way: a new one-element list is
        // stored.
        if (CollectionUtils.isNotEmpty(cardComments)) {
            cardComments.add(message);
            cardCommentIncludes.put(message.cardId, cardComments);
        } else {
            cardCommentIncludes.put(message.cardId, Lists.newArrayList(message));
        }
    }

    @Override
    public TsCardComment persistCardComment(TsCardComment cardComment) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<CardCommentUser> cardCommentUsers = cardComment.getCardCommentUsers();
            if (CollectionUtils.isNotEmpty(cardCommentUsers)) {
                for (CardCommentUser cardCommentUser : cardCommentUsers) {
                    em.persist(cardCommentUser);
                }
            }
            em.persist(cardComment);

            ftsSender.enqueue(
                    metadata.getExtendedEntities().getEffectiveMetaClass(TsCardComment.class).getName(),
                    cardComment.getId(), FtsChangeType.INSERT);

            tx.commit();
        } finally {
            tx.end();
        }

        return cardComment;
    }

    @Override
    public void markCardCommentsInclude(Card card, User user, TsCardComment cardComment) {
        // The message is applied to this node's cache directly, then broadcast to the other nodes.
        CardCommentIncludeMsg cardCommentIncludeMsg = new CardCommentIncludeMsg(card.getId(), cardComment.getId());
        receiveCardCommentInclude(cardCommentIncludeMsg);
        clusterManager.send(cardCommentIncludeMsg);
    }

    @Override
    public List<TsCardComment> getAllNewCardComments() {
        List<TsCardComment> cardComments = new ArrayList<>();
        Transaction transaction = persistence.createTransaction();
        try {
            ConcurrentMap<UUID, List<CardCommentIncludeMsg>> cardListConcurrentMap = cardCommentIncludes.asMap();
            for (UUID cardId : cardListConcurrentMap.keySet()) {
                List<CardCommentIncludeMsg> cachedComments = cardListConcurrentMap.get(cardId);
                // An entry can expire between reading the key set and calling get, so null entries
                // are skipped.
                if (cachedComments == null) {
                    continue;
                }
                // The loop runs over a copy so that messages added meanwhile do not disturb the
                // iteration.
                List<CardCommentIncludeMsg> newComments = Lists.newArrayList(cachedComments);
                for (CardCommentIncludeMsg cardCommentInclude : newComments) {
                    if (!cardCommentInclude.notified) {
                        TsCardComment comment = persistence.getEntityManager().reload(TsCardComment.class, cardCommentInclude.cardCommentId, "browse");
                        if (comment != null) {
                            cardComments.add(comment);
                        }
                        cardCommentInclude.notified = true;
                    }
                }
            }
            transaction.commit();
        } finally {
            transaction.end();
        }
        return cardComments;
    }

    @Override
    public List<TsCardComment> getCardCommentsCreatedAfter(Card card, Date createdAfter) {
        List<TsCardComment> result = new ArrayList<>();
        List<CardCommentIncludeMsg> cardComments = cardCommentIncludes.asMap().get(card.getId());
        if (cardComments == null) {
            return Collections.emptyList();
        }
        // The copy is taken under the same monitor that receiveCardCommentInclude holds, so no
        // message can be added while the list is being copied.
        synchronized (this) {
            cardComments = Lists.newArrayList(cardComments);
        }
        Transaction transaction = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            for (CardCommentIncludeMsg cardCommentInclude : cardComments) {
                TsCardComment comment = em.reload(TsCardComment.class, cardCommentInclude.cardCommentId, "browse");
                if (comment != null && comment.getCreateTs().after(createdAfter)) {
                    result.add(comment);
                }
            }

            transaction.commit();
        } finally {
            transaction.end();
        }
        return result;
    }

    /**
     * Every unread recipient row is set to read, including the sender's own row and rows with no
     * user. Only the other, non-null users are addressed. The changes take effect in the caller's
     * transaction.
     */
    protected void sendNotificationByComment(TsCardComment cardComment) {
        List<CardCommentUser> cardCommentUsers = cardComment.getCardCommentUsers();
        if (CollectionUtils.isNotEmpty(cardCommentUsers)) {
            List<User> addressees = new ArrayList<>();
            for (CardCommentUser cardCommentUser : cardCommentUsers) {

                if (BooleanUtils.isNotTrue(cardCommentUser.getIsRead())) {
                    if (ObjectUtils.notEqual(cardComment.getSubstitutedSender(), cardCommentUser.getUser()) &&
                            cardCommentUser.getUser() != null) {
                        addressees.add(cardCommentUser.getUser());
                    }
                    cardCommentUser.setIsRead(true);
                }
            }
            sendCardNotifications(cardComment, addressees);
        }
    }

    @Authenticated
    public void sendNotifications() {
        Transaction tx = persistence.createTransaction();
        try {
            for (TsCardComment cardComment : getCommentsToNotify()) {
                sendNotificationByComment(cardComment);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void updateCardComments(User user, Collection<UUID> cardCommentUserIds) {
        if (CollectionUtils.isEmpty(cardCommentUserIds) || user == null) {
            return;
        }
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.createQuery(
                    "update wf$CardCommentUser u " +
                            "set u.isRead = true " +
                            "   where u.id in :cardCommentUserIds " +
                            "   and u.isRead = false")
                    .setParameter("cardCommentUserIds", cardCommentUserIds)
                    .executeUpdate();
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Needs an active transaction from the caller. The cutoff is the current time minus period
     * minutes. For example, at 12:00 with a period of 5, comments created before 11:55 qualify.
     * The join returns a comment once per unread recipient. A repeated comment is then handled
     * again, but by that time all its rows are already read, so it has no addressees.
     */
    protected List<TsCardComment> getCommentsToNotify() {
        return persistence.getEntityManager().createQuery(
                "select c from ts$CardComment c join c.cardCommentUsers u " +
                        "   where c.createTs < :lowestCommentLoadDate " +
                        "   and u.isRead = false")
                .setParameter("lowestCommentLoadDate",
                        DateUtils.addMinutes(timeSource.currentTimestamp(), -period))
                .setView(TsCardComment.class, "browse")
                .getResultList();
    }

    /**
     * Only users with a non-blank email are sent mail. Every user in the list still gets a
     * CardInfo and push handling. A null card or a null user list sends nothing.
     */
    protected void sendCardNotifications(TsCardComment cardComment, List<User> users) {
        EntityManager em = persistence.getEntityManager();
        Card card = cardComment.getCard();
        String comment = cardComment.getSimpleFormatComment();
        User substitutedSender = cardComment.getSubstitutedSender();
        if (card == null)
            return;
        if (users == null)
            return;
        for (User user : users) {
            if (StringUtils.trimToNull(user.getEmail()) != null) {
                log.debug("Card " + card.getDescription() + card.getLocState() +
                        " send user " + user.getLogin() + " by email " + user.getEmail() + " with comment " + comment);
                String subject;
                String body;
                try {
                    Binding binding = new Binding();
                    binding.setVariable("card", card);
                    binding.setVariable("comment", comment);
                    binding.setVariable("user", cardComment.getSubstitutedSender());
                    binding.setVariable("users", users);
                    binding.setVariable("currentUser", user);
                    binding.setVariable("commentUserName", cardCommentUserName.getUserName(substitutedSender));
                    binding.setVariable("currentTs", AppBeans.get(FormatTools.class)
                            .formatDateTime(cardComment.getCreateTs(), Locale.getDefault()));
                    // The script is loaded again for each recipient. It must set subject and body.
                    // If it leaves either one null, toString throws, and the catch falls back to
                    // the built-in texts.
                    String scriptStr = resources.getResourceAsString(cardCommentConfig.getEmailScriptPath());
                    scripting.evaluateGroovy(scriptStr, binding);
                    subject = binding.getVariable("subject").toString();
                    body = binding.getVariable("body").toString();
                } catch (Exception e) {
                    log.warn("Unable to get email subject and body, using defaults", e);
                    subject = String.format("Notification: %1$s - %2$s", card.getDescription(), card.getLocState());
                    body = String.format("Card %1$s has become %2$s \nComment: %3$s", card.getDescription(), card.getLocState(), comment);
                }
                try {
                    // A failed send is only logged, so the remaining recipients are still
                    // processed.
                    wfMailWorker.sendEmail(user, subject, body, new EmailAttachment[0]);
                } catch (EmailException ex) {
                    log.warn(ex.getMessage(), ex);
                }
            }
            CardInfo cardInfo = createCardInfo(card, user, comment);
            createPushNotifications(card, user, cardInfo);

            // The CardInfo is persisted after push creation, and it is committed by the caller's
            // transaction.
            em.persist(cardInfo);
        }
    }

    protected CardInfo createCardInfo(Card card, User user, String comment) {
        CardInfo ci = metadata.create(CardInfo.class);
        ci.setCard(card);
        ci.setType(5);
        ci.setUser(user);

        Proc proc = card.getProc();
        // The process execution id is copied only when the card has a process.
        if (proc != null) {
            ci.setJbpmExecutionId(card.getJbpmProcessId());
        }

        ci.setActivity(COMMENT_ACTIVITY);

        // This plain description is kept for other card types. For a TsCard it is replaced by the
        // scripted text.
        ci.setDescription(card.getDescription() + "(" + comment + ")");
        if (card instanceof TsCard)
            ci.setDescription(createCardInfoDescription(card, user, comment));
        return ci;
    }

    protected void createPushNotifications(Card card, User user, CardInfo cardInfo) {
        // Push notifications are created only when both the general switch and the card-comment
        // switch are on.
        if (pushNotificationWorker.isEnabled() && pushNotificationWorker.isCardCommentPushEnabled()) {
            pushNotificationWorker.createPushNotifications(user, card, PushNotificationType.CARD_COMMENT, cardInfo.getDescription(), cardInfo);
        }
    }

    protected String createCardInfoDescription(Card card, User user, String comment) {
        try {
            Binding binding = new Binding();
            binding.setVariable("card", card);
            binding.setVariable("comment", comment);
            binding.setVariable("user", user);
            String scriptStr = resources.getResourceAsString(cardCommentConfig.getCardInfoScriptPath());
            scripting.evaluateGroovy(scriptStr, binding);
            // The script must set cardInfoDescr. If it is missing, the toString call throws, and
            // the catch returns the card description with the comment in brackets.
            return binding.getVariable("cardInfoDescr").toString();
        } catch (Exception e) {
            log.warn("Unable to get cardInfoDescr, using defaults", e);
            return card.getDescription() + " (" + comment + ")";
        }
    }

    @Transactional
    @Override
    public void reindexCardComment(UUID entityId) {
        // The indexing queue is given an INSERT change even when the comment already exists, so
        // the whole comment is indexed again.
        ftsSender.enqueue(
                metadata.getExtendedEntities().getEffectiveMetaClass(TsCardComment.class).getName(),
                entityId, FtsChangeType.INSERT);
    }

    @Override
    public void setPeriod(int period) {
        // Changes only the cutoff used by getCommentsToNotify. The cache keeps the lifetime it was
        // built with.
        this.period = period;
    }
}
