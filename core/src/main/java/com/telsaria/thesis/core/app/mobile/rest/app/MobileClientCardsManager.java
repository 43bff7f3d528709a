/*
 * Loads cards by id for the mobile client and keeps only those the client may receive. The manager
 * drops cards whose type is not available to unload, groups the remaining ids by concrete entity
 * class, and runs one constrained query per class. As a result, cards that row-level security
 * hides are quietly left out. Both queries use the minimal view with partial loading, so the
 * returned cards carry only minimal attributes.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component(MobileClientCardsManager.NAME)
public class MobileClientCardsManager {
    public static final String NAME = "thesis_MobileClientCardsManager";

    @Inject
    protected MobileClientMetadataManager metadataManager;

    @Inject
    protected Persistence persistence;

    @Inject
    protected PersistenceSecurity persistenceSecurity;

    @Inject
    protected ViewRepository viewRepository;

    /**
     * Loading happens in two passes: first as plain base cards to learn each concrete type, then
     * again per type under security constraints.
     */
    public List<Card> loadAvailableCardsByIds(List<UUID> cardIds) {
        return loadAvailableCards(loadCardsByIds(cardIds));
    }

    /**
     * Returns list of cards available to unload to mobile client
     *
     * @param cards cards to filter
     * @return list of cards available to unload
     */
    public List<Card> loadAvailableCards(List<Card> cards) {
        // Returns a new mutable list on null or empty input, so callers never get null.
        if (CollectionUtils.isEmpty(cards)) {
            return Lists.newArrayList();
        }

        // Type filtering happens before any query, so unsupported card types never reach the
        // database.
        cards = cards.stream()
                .filter(card -> metadataManager.isCardAvailableToUnload(card)).collect(Collectors.toList());

        //generate map of meta class -> card ids
        Map<MetaClass, List<UUID>> metaClassCardsMap = Maps.newLinkedHashMap();
        for (Card card : cards) {
            MetaClass metaClass = card.getMetaClass();

            // A linked map keeps the meta classes in the order their first card appeared, e.g.
            // [Task a, Doc b, Task c] groups as Task→[a, c], Doc→[b].
            List<UUID> metaClassCardIds = metaClassCardsMap.computeIfAbsent(metaClass, k -> Lists.newArrayList());
            metaClassCardIds.add(card.getId());
        }

        return persistence.createTransaction().execute(em -> {
            List<Card> availableCards = Lists.newArrayList();

            //load all cards
            for (MetaClass cardMetaClass : metaClassCardsMap.keySet()) {
                // The entity name of the concrete meta class goes into the query so that
                // constraints registered for that type apply. Results are appended group by group,
                // so the output follows the grouping order rather than the input order; with the
                // example above it comes out as a, c, b.
                TypedQuery<Card> query = em.createQuery(String.format("select distinct c from %s c where c.id in :ids", cardMetaClass.getName()), cardMetaClass.getJavaClass());
                persistenceSecurity.applyConstraints(query);

                query.setParameter("ids", metaClassCardsMap.get(cardMetaClass));
                // Partial loading lets the minimal view return cards without their remaining
                // attributes being fetched.
                query.setView(viewRepository.getView(cardMetaClass, View.MINIMAL).setLoadPartialEntities(true));

                availableCards.addAll(query.getResultList());
            }

            return availableCards;
        });
    }

    /**
     * Queries the base card entity, so every subtype matches. Ids with no card are simply missing
     * from the result, and null or empty input returns an empty list without opening a
     * transaction.
     */
    protected List<Card> loadCardsByIds(List<UUID> cardIds) {
        if (CollectionUtils.isEmpty(cardIds)) {
            return Lists.newArrayList();
        }

        return persistence.createTransaction().execute((Transaction.Callable<List<Card>>) em -> em
                .createQuery("select c from wf$Card c where c.id in :ids", Card.class)
                .setParameter("ids", cardIds)
                .setView(viewRepository.getView(Card.class, View.MINIMAL).setLoadPartialEntities(true))
                .getResultList());
    }
}
