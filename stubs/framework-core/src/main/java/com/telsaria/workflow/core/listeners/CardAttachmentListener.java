/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.listeners;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import javax.inject.Inject;

/**
 * Keeps a card's hasAttachments flag (the cards' lists' Attachments column) in line with its attachments: set on a
 * stored attachment, cleared when its card's last one is removed. A stored card's row is updated without its version
 * (the card's editor reads the flag back before it saves); a new card saved with the attachment gets it set.
 */
@org.springframework.stereotype.Component("wf_CardAttachmentListener")
public class CardAttachmentListener implements BeforeInsertEntityListener<CardAttachment>, BeforeDeleteEntityListener<CardAttachment> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeInsert(CardAttachment entity, EntityManager em) {
        Card card = entity.getCard();
        if (card != null && PersistenceHelper.isNew(card)) {
            card.setHasAttachments(true);
        } else if (card != null) {
            setHasAttachments(card, true, em);
        }
    }

    @Override
    public void onBeforeDelete(CardAttachment entity, EntityManager em) {
        Card card = entity.getCard();
        if (card != null && em.createQuery("select count(a) from wf$CardAttachment a where a.card.id = :card and a.id <> :id", Long.class)
                .setParameter("card", card.getId()).setParameter("id", entity.getId()).getSingleResult() == 0) {
            setHasAttachments(card, false, em);
        }
    }

    /** A native update: a JPQL one would raise the card's version, failing its editor's next save. */
    protected void setHasAttachments(Card card, boolean value, EntityManager em) {
        em.createNativeQuery("update WF_CARD set HAS_ATTACHMENTS = ? where ID = ?")
                .setParameter(1, value).setParameter(2, persistence.getDbTypeConverter().getSqlObject(card.getId()))
                .executeUpdate();
    }
}
