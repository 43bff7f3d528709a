/*
 * Records, for each card whose assignments are inserted, updated or deleted, the time of the last
 * assignment change in that card's TsCardAdditionalInfo. It also disconnects a user from external
 * document editing when their assignment becomes finished. The event handlers only collect cards
 * in a per-thread set and register resetCacheCallback as an after-commit-complete callback. That
 * callback later writes a timestamp for every collected card, each in its own new transaction, and
 * then empties the set. The finished check runs directly inside the update handler, before commit.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardAdditionalInfo;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.core.sys.TransactionEventCallback;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(AssignmentCardEntityListener.NAME)
public class AssignmentCardEntityListener
        implements BeforeUpdateEntityListener<Assignment>, BeforeInsertEntityListener<Assignment>,
        BeforeDeleteEntityListener<Assignment> {

    public static final String NAME = "thesis_AssignmentCardEntityListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    @Inject
    protected PackageDocService packageDocService;

    /**
     * Per-thread, so cards collected by transactions on other threads are not mixed in. It is
     * filled by initTransactionEventCallback and emptied by resetCacheCallback.
     */
    protected ThreadLocal<Set<Card>> processed = new ThreadLocal<Set<Card>>() {
        @Override
        protected Set<Card> initialValue() {
            return new HashSet<>();
        }
    };

    /**
     * Runs only after the outer transaction has completed its commit, so the timestamps are
     * written in separate transactions. It clears the set afterwards, so the thread's next
     * transaction starts with no cards.
     */
    protected TransactionEventCallback resetCacheCallback = () -> {
        for (Card card : processed.get()) {
            fillLastUpdateAssignmentDate(card);
        }

        //reset cache to avoid leaks
        processed.get().clear();
    };

    @Override
    public void onBeforeDelete(Assignment entity, EntityManager em) {
        // The card is added to the set; the callback is registered on every event and stamps every
        // collected card after commit.
        initTransactionEventCallback(entity.getCard());
    }

    @Override
    public void onBeforeInsert(Assignment entity, EntityManager em) {
        initTransactionEventCallback(entity.getCard());
    }

    @Override
    public void onBeforeUpdate(Assignment entity, EntityManager em) {
        initTransactionEventCallback(entity.getCard());

        // Disconnection happens only when finished changed in this update and now holds a value;
        // clearing finished does nothing. For a PackageDoc, the user is disconnected from each
        // document in the package rather than from the package card.
        if (persistence.getTools().getDirtyFields(entity).contains("finished") && entity.getFinished() != null) {
            Card card = entity.getCard();
            if (card instanceof PackageDoc) {
                List<Doc> docs = packageDocService.getDocumentsByPackageDoc(card.getId(), "_minimal");
                for (Doc doc : docs) {
                    externalDocEditingService.disconnectUserByCard(doc, entity.getUser(), true);
                }
            } else {
                externalDocEditingService.disconnectUserByCard(card, entity.getUser(), true);
            }
        }
    }

    protected void fillLastUpdateAssignmentDate(Card card) {
        // Each card gets its own transaction. The tx.end call in finally closes it on every path,
        // including the early return when no TsCard is found.
        Transaction tx = persistence.createTransaction();
        try {
            // A null card, from an assignment with no card, still opens and commits an empty
            // transaction.
            if (card != null) {
                TsCardAdditionalInfo cardAdditionalInfo = null;

                EntityManager em = persistence.getEntityManager();
                cardAdditionalInfo = em.createQuery("select c from ts$TsCardAdditionalInfo c where c.card.id=:cardId",
                        TsCardAdditionalInfo.class)
                        .setParameter("cardId", card.getId()).getFirstResult();

                // If no additional info exists yet, one is created, but only when the id resolves
                // to a TsCard. Otherwise nothing is stamped.
                if (cardAdditionalInfo == null) {
                    TsCard tsCard = em.find(TsCard.class, card.getId());
                    if (tsCard == null) {
                        return;
                    }

                    cardAdditionalInfo = metadata.create(TsCardAdditionalInfo.class);
                    cardAdditionalInfo.setCard(tsCard);
                    em.persist(cardAdditionalInfo);
                } else {
                    cardAdditionalInfo = em.merge(cardAdditionalInfo);
                }

                // The same timestamp is applied to new and existing info alike, and it is written
                // at tx.commit.
                cardAdditionalInfo.setLastAssignmentUpdateDate(timeSource.currentTimestamp());
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected void initTransactionEventCallback(Card card) {
        // The card is added before the callback is registered, so the callback finds it when it
        // runs.
        processed.get().add(card);
        TransactionCallbacks.addAfterCommitCompleteCallback(resetCacheCallback);
    }
}
