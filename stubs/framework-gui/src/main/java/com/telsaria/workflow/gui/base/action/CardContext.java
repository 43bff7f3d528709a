/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import com.telsaria.workflow.core.entity.Card;

/**
 * A holder a process action hands to its form steps (parameter "subProcCard"): a form that makes a
 * subprocess card puts it here, and the action reads it back when the chain ends.
 */
public class CardContext {

    protected Card card;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
