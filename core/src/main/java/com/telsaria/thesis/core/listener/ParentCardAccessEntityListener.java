/*
 * Reacts to card inserts and updates by checking which fields are dirty, then calls
 * CardSecurityAPI to add, delete or move inherited permits. The previous parent card is read back
 * from the database by getParentCard, because the entity already carries the new value. Insert
 * reuses the update logic.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.workflow.core.entity.Card;

import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Обновляет права доступа, унаследованные от вышестоящей карточки,
 * при изменении признака parentCardAccess или вышестоящей карточки.
 */
@SuppressWarnings("unused")
@Component(ParentCardAccessEntityListener.NAME)
public class ParentCardAccessEntityListener implements BeforeUpdateEntityListener<Card>, BeforeInsertEntityListener<Card> {
    static final public String NAME = "thesis_ParentCardAccessEntityListener";

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Override
    public void onBeforeUpdate(Card entity, EntityManager em) {
        Set<String> fields = persistenceTools.getDirtyFields(entity);

        // A change of the flag takes priority over a parent change in the same save. Turning the
        // flag on copies permits from the current parent. Turning it off deletes the permits taken
        // from the parent stored before the save.
        if (fields.contains("parentCardAccess")) {
            if (entity.getParentCardAccess()) {
                if (entity.getParentCard() != null) {
                    cardSecurityAPI.addParentCardAccessFromCard(entity, true);
                }
            } else {
                Card oldParentCard = getParentCard(entity);
                if (oldParentCard != null)
                    cardSecurityAPI.deletePermitsForParentCard(entity, oldParentCard);
            }
        } else if (fields.contains("parentCard") && entity.getParentCardAccess()) {
            Card oldParentCard = getParentCard(entity);

            if (oldParentCard != null || entity.getParentCard() != null)
                updatePermitParentCard(entity, oldParentCard, entity.getParentCard());
        }
    }

    /**
     * Queries only the stored parent id of the row, so pending changes to the entity do not affect
     * the result. Returns null when the query yields no parent id.
     */
    protected Card getParentCard(Card card) {
        UUID parentCardId = (UUID) persistence.getEntityManager()
                .createQuery(
                        "select c.parentCard.id from wf$Card c " +
                        "   where c.id = :cardId")
                .setParameter("cardId", card.getId())
                .getFirstResult();
        if (parentCardId == null)
            return null;

        return persistence.getEntityManager().find(Card.class, parentCardId);
    }

    /**
     * If the parent goes from none to card B with the flag on, oldCard is null, so permits are
     * added from the card's current parent B. When oldCard is set, the permits are moved from the
     * old parent to the new one.
     */
    protected void updatePermitParentCard(Card baseAccessCard, Card oldCard, Card newCard) {
        if (oldCard != null) {
            cardSecurityAPI.movePermitsParentCardAccess(baseAccessCard, oldCard, newCard);
        } else {
            cardSecurityAPI.addParentCardAccessFromCard(baseAccessCard, true);
        }
    }

    @Override
    public void onBeforeInsert(Card entity, EntityManager em) {
        onBeforeUpdate(entity, em);
    }
}
