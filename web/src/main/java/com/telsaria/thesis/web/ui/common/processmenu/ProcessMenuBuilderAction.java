/*
 * Contract for beans that build a card's process menu actions; ProcessPopupMenu uses the first
 * bean whose isApplicable accepts the card.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

public interface ProcessMenuBuilderAction {

    List<Action> buildActions(CollectionDatasource collectionDatasource, ProcessedCardsHolder processedCardsHolder, ProcessMenuAdditionalParams params);

    boolean isApplicable(Card card);

}
