/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.listeners;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

/** Entity listener of cards. The workflow itself does nothing on a card's deletion; a project adds its own steps. */
public class CardListener implements BeforeDeleteEntityListener<Card> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeDelete(Card card, EntityManager em) {
    }
}
