/*
 * Loads card relations and single cards through the persistence layer, with each query in its own
 * transaction. Both methods open a transaction, run one JPQL query with fetch joins so related
 * cards are loaded together with the result, commit, and end the transaction in finally so it is
 * closed even when the query throws.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.CardLinkService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_CardLinkService")
public class CardLinkServiceBean implements CardLinkService {

    @Inject
    private Persistence persistence;

    @Override
    public List<CardRelation> getCardRelations(Card card) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Matches relations where the card is on either side, and drops any relation where
            // either end is soft-deleted, that is, has deleteTs set.
            String query = "select cr from wf$CardRelation cr " +
                    "left join fetch cr.card " +
                    "left join fetch cr.relatedCard " +
                    "   where (cr.card.id = :cardId " +
                    "       or cr.relatedCard.id = :cardId) " +
                    "   and cr.card.deleteTs is null " +
                    "   and cr.relatedCard.deleteTs is null";
            List<CardRelation> cardRelations = em.createQuery(query, CardRelation.class)
                    .setParameter("cardId", card)
                    .getResultList();
            tx.commit();
            return cardRelations;
        } finally {
            tx.end();
        }
    }

    @Override
    public Card getCardQuery(UUID cardId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The fetch joins load the parent card and the sub-cards in the same query, so the
            // returned card carries them after the transaction ends.
            String query = "select cr from wf$Card cr " +
                    "left join fetch cr.parentCard " +
                    "left join fetch cr.subCards " +
                    "   where cr.id = :cardId";
            Card result = em.createQuery(query, Card.class)
                    .setParameter("cardId", cardId)
                    .getFirstResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }
}
