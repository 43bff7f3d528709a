/*
 * When a card update clears jbpmProcessId, deletes every RemoteCardState row of that card. The
 * removals go through the listener's entity manager, so they belong to the same transaction as the
 * update.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.RemoteCardState;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(CardFinishProcessListener.NAME)
public class CardFinishProcessListener implements BeforeUpdateEntityListener<Card> {

    public static final String NAME = "thesis_CardFinishProcessListener";

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeUpdate(Card entity, EntityManager em) {
        PersistenceTools persistenceTools = persistence.getTools();

        // Only a change to null counts; switching to a different process id leaves the rows in
        // place.
        if (persistenceTools.getDirtyFields(entity).contains("jbpmProcessId") && entity.getJbpmProcessId() == null) {

            // The positional parameter ?1 is bound to the id of the card being updated.
            List<RemoteCardState> remoteCardStates = em.createQuery("select rcs from thesis$RemoteCardState rcs " +
                    "   where rcs.card.id = ?1").setParameter(1, entity.getId()).getResultList();

            for (RemoteCardState remoteCardState : remoteCardStates) {
                em.remove(remoteCardState);
            }
        }
    }
}
