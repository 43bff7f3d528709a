/*
 * Abstract supplier of the set of cards that menu builders act on.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.workflow.core.entity.Card;

import java.util.Set;

public abstract class ProcessedCardsHolder {

    public abstract Set<Card> getCards();
}
