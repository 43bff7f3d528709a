/*
 * Shows the hierarchy of the card given in the card parameter as a tree table loaded through the
 * card service. refresh first checks whether the card's parent chain loops back to it. If so, it
 * clears the data and shows an error notification instead of loading.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.web.ui.common.CardTreeFrame;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.UUID;

public class CardTreeDatasource extends AbstractTreeTableDatasource<Card, UUID> {

    protected CardService cardService = AppBeans.get("docflow_CardService");
    protected Messages messages = AppBeans.get("cuba_Messages");

    @Override
    protected Tree<Card> loadTree(Map params) {
        Card card = (Card) params.get("card");
        CardService cardService = AppBeans.get("docflow_CardService");
        return cardService.getCardHierarchy(card);
    }

    @Override
    public void refresh(Map<String, Object> parameters) {
        Card card = (Card) parameters.get("card");

        boolean cycleRelationError = (card != null) && checkCycleRelations(card);
        if (cycleRelationError) {
            clear();
            String msg = messages.getMessage(CardTreeFrame.class, "cycleRelations");
            App.getInstance().getWindowManager()
                    .showNotification(msg, Frame.NotificationType.ERROR_HTML);
        } else {
            super.refresh(parameters);
        }
    }

    /**
     * The parent is read only when parentCard is loaded on this instance; otherwise false is
     * returned without a check. The card and its parent go to the service's descendant check over
     * parentCard with the minimal view, and a positive answer counts as a cycle.
     */
    protected boolean checkCycleRelations(Card card) {
        boolean cycleRelationError = false;
        Card parent = TsPersistenceHelper.isPropertyAccessible((Entity) card, "parentCard") ? card.getParentCard() : null;
        if (parent != null) {
            //Проверяем ветвь родителей ссылкой parentCard
            if (cardService.isDescendant(card, parent,
                    metadata.getViewRepository().getView(Card.class, "_minimal"), "parentCard")) {
                cycleRelationError = true;
            }
        }
        return cycleRelationError;
    }
}
