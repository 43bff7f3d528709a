/*
 * Extends the card listener so that deleting a Card also removes its CardInfo rows.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.listeners.CardListener;

import java.util.List;

public class TsCardListener extends CardListener {

    @Override
    public void onBeforeDelete(Card card, EntityManager em) {
        // The inherited delete handling runs first. Then each CardInfo whose card id matches is
        // loaded and removed one by one through the current entity manager; nothing happens when
        // there are none.
        super.onBeforeDelete(card, em);
        deleteCardInfos(card);
    }

    protected void deleteCardInfos(Card card) {
        EntityManager em = persistence.getEntityManager();
        List<CardInfo> cardInfos = em.createQuery("select ci from wf$CardInfo ci " +
                "where ci.card.id = :cardId", CardInfo.class).setParameter("cardId", card.getId())
                .getResultList();
        for (CardInfo cardInfo : cardInfos) {
            em.remove(cardInfo);
        }
    }
}
