/*
 * Keeps a task's executor and initiator in step with its card roles and, after the transaction
 * commits, stamps each touched card's additional info with the time its roles last changed.
 * Updating, inserting or deleting a role puts the role's card into a per-thread set and hands an
 * after-commit callback to TransactionCallbacks. That callback writes the timestamp for every
 * collected card and then empties the set. Changes to a role's user on a task are copied to the
 * task's executor or initiator during the same flush.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardAdditionalInfo;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.core.sys.TransactionEventCallback;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(CardRoleEntityListener.NAME)
public class CardRoleEntityListener implements
        BeforeUpdateEntityListener<CardRole>,
        BeforeInsertEntityListener<CardRole>,
        BeforeDeleteEntityListener<CardRole> {

    public static final String NAME = "thesis_CardRoleEntityListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Metadata metadata;

    /**
     * Cards whose roles changed on this thread since the last after-commit run. Because it is a
     * set, a card touched by several roles is stamped only once.
     */
    protected ThreadLocal<Set<Card>> processed = new ThreadLocal<Set<Card>>() {
        @Override
        protected Set<Card> initialValue() {
            return new HashSet<>();
        }
    };

    /**
     * Runs after commit. It stamps every collected card and then clears the set, so the next
     * transaction on this thread starts with an empty set.
     */
    protected TransactionEventCallback resetCacheCallback = () -> {
        for (Card card : processed.get()) {
            fillLastCardRolesUpdateDate(card);
        }

        processed.get().clear();
    };

    @Override
    public void onBeforeUpdate(CardRole cardRole, EntityManager em) {
        DbTypeConverter converter = persistence.getDbTypeConverter();

        Card card = cardRole.getCard();
        if (card != null) {
            initTransactionEventCallback(cardRole.getCard());

            // Only a change of the role's user matters here. Changes to other role fields leave
            // the task alone.
            Set<String> fields = persistence.getTools().getDirtyFields(cardRole);

            if (fields.contains("user") && card instanceof Task) {
                // A task the transaction persists after its roles (a task schedule's) is the role's own card.
                Task task = em.find(Task.class, card.getId());
                if (task == null) task = (Task) card;

                // The executor role keeps the task's executor (the reassign form's) in step the same way.
                if ("20-Executor".equals(cardRole.getCode())) {
                    task.setExecutor(cardRole.getUser());
                }

                // If the task has no initiator yet, the entity field is set. Once an initiator
                // exists, the TM_TASK row is updated by SQL on the current connection instead, so
                // this branch does not change the initiator on the in-memory task. A null user
                // writes NULL to INITIATOR_ID.
                if ("10-Initiator".equals(cardRole.getCode())) {
                    if (task.getInitiator() == null) {
                        task.setInitiator(cardRole.getUser());
                    } else {
                        try {
                            // Ids are converted to the database's own parameter type before they
                            // are passed to QueryRunner.
                            Object taskIdParam = converter.getSqlObject(card.getId());

                            QueryRunner runner = new QueryRunner();

                            if (cardRole.getUser() != null) {
                                runner.update(persistence.getEntityManager().getConnection(),
                                        "update TM_TASK set INITIATOR_ID = ? where CARD_ID = ?",
                                        converter.getSqlObject(cardRole.getUser().getId()),
                                        taskIdParam);
                            } else {
                                runner.update(persistence.getEntityManager().getConnection(),
                                        "update TM_TASK set INITIATOR_ID = NULL where CARD_ID = ?",
                                        taskIdParam);
                            }
                        } catch (SQLException sqlException) {
                            // The listener method cannot declare SQLException, so the failure is
                            // rethrown unchecked and propagates out of the flush.
                            throw new RuntimeException(sqlException);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the card's additional info by card id, creates it if there is none, and sets its
     * last roles update date to now, all inside a new transaction. A null card just commits an
     * empty transaction. If no info exists and no TsCard has that id, the early return skips the
     * commit, and the finally block ends the transaction without saving anything.
     */
    protected void fillLastCardRolesUpdateDate(Card card) {
        Transaction transaction = persistence.createTransaction();

        try {
            if (card != null) {
                EntityManager em = persistence.getEntityManager();

                TsCardAdditionalInfo cardAdditionalInfo = em.createQuery("select c from ts$TsCardAdditionalInfo c where c.card.id=:cardId", TsCardAdditionalInfo.class)
                        .setParameter("cardId", card.getId())
                        .getFirstResult();

                if (cardAdditionalInfo == null) {
                    TsCard tsCard = em.find(TsCard.class, card.getId());
                    if (tsCard == null) return;

                    cardAdditionalInfo = metadata.create(TsCardAdditionalInfo.class);
                    cardAdditionalInfo.setCard(tsCard);
                    em.persist(cardAdditionalInfo);
                }
                // The info is managed in this entity manager, so the commit below saves the
                // timestamp without another persist.
                cardAdditionalInfo.setLastCardRolesUpdateDate(timeSource.currentTimestamp());
            }

            transaction.commit();
        } finally {
            transaction.end();
        }
    }

    @Override
    public void onBeforeInsert(CardRole cardRole, EntityManager em) {
        // Inserting a role follows the same rules as updating one, so a new Executor or Initiator
        // role can also fill the task.
        this.onBeforeUpdate(cardRole, em);
    }

    @Override
    public void onBeforeDelete(CardRole cardRole, EntityManager em) {
        // The card is registered before any check, so deleting any role refreshes the card's
        // timestamp, even when the card is not a task or the role has no user.
        initTransactionEventCallback(cardRole.getCard());

        // The task's executor whose Executor role goes (Many tasks takes the others away) is its remaining executor.
        if ("20-Executor".equals(cardRole.getCode()) && cardRole.getCard() instanceof Task && cardRole.getUser() != null) {
            Task task = (Task) cardRole.getCard();
            // This applies only when the removed role's user is the current executor. For example,
            // with roles Executor A (being deleted) and Executor B and executor A, B becomes the
            // executor; with no other live Executor role, the executor becomes null.
            if (task.getExecutor() != null && task.getExecutor().getId().equals(cardRole.getUser().getId()))
                task.setExecutor(task.getRoles() == null ? null : task.getRoles().stream()
                        .filter(r -> !r.equals(cardRole) && "20-Executor".equals(r.getCode()) && !Boolean.TRUE.equals(r.isDeleted()))
                        .map(CardRole::getUser).findFirst().orElse(null));
        }
    }

    /**
     * Every handler calls this. Each call hands the same callback object to the after-commit
     * hooks.
     */
    protected void initTransactionEventCallback(Card card) {
        processed.get().add(card);
        TransactionCallbacks.addAfterCommitCompleteCallback(resetCacheCallback);
    }
}
