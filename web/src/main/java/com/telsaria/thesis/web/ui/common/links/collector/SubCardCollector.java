/*
 * Collects the cards in the current card's hierarchy: its descendants, plus the ancestors of its
 * parent. The collected cards are split into three groups. The parent gets tab SOURCE_CARD,
 * matching direct sub-cards get CHILD_CARD, and the rest get SUB_CARD. The source is SUB_CARD in
 * all cases, and editable is 0. The navigation action opens the docTreeTab sheet and selects the
 * card in the card tree table.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubCardCollector extends AbstractLinkCardCollector {
    public final static String SUB_CARD = "SUB_CARD";
    public final static String SOURCE_CARD = "SOURCE_CARD";
    public final static String CHILD_CARD = "CHILD_CARD";

    @Override
    public AbstractAction getTabToType(LinkCard linkCard, Frame frame, Card currentCard) {
        Map<String, String> goToTab = new LinkedHashMap<String, String>();
        goToTab.put("tabsheet", "docTreeTab");
        String tableName = "cardTreeFrame.cardTreeTable";
        return getGoToTabAction(linkCard, frame, goToTab, tableName);
    }

    @Override
    public List<LinkCard> getLinkCards(Card currentCard, Map<String, Object> params) {
        CardService cardService = AppBeans.get(CardService.class);

        // getCardListFromTree already leaves the current card out of the descendants.
        List<Card> cardList = getCardListFromTree(cardService.getHierarchyDescendants(currentCard), currentCard);

        // Ancestors are collected only when a parent exists, and they start from the parent rather
        // than from the current card.
        if (currentCard.getParentCard() != null) {
            cardList.addAll(getCardListFromTree(cardService.getHierarchyAncestors(currentCard.getParentCard()), currentCard));
        }

        Card parentCard = currentCard.getParentCard();
        // subCards is read only when that property is loaded; otherwise it is treated as empty.
        Set<Card> subCards = TsPersistenceHelper.isPropertyAccessible((Entity) currentCard, "subCards") ?
                currentCard.getSubCards() :
                Collections.<Card>emptySet();
        List<Card> subCardList = new ArrayList<Card>();

        // Removals go to a copy, so the loop over cardList is not disturbed by changing it while
        // iterating.
        List<Card> cardListCopy = new ArrayList<Card>(cardList);
        // With no parent, this list holds only null, which getLinkCards skips, so no SOURCE_CARD
        // row is produced.
        List<Card> parentCardList = Collections.singletonList(parentCard);
        for (Card card : cardList) {
            // The parent is removed from the general rest because it is emitted through
            // parentCardList; that happens even if it never appeared in the tree.
            if (!card.equals(parentCard)) {
                if (subCards != null) {
                    for (Card subCard : subCards) {
                        if (card.equals(subCard)) {
                            // remove drops only the first equal element. Example: for cardList
                            // [C1, G, P] with parent P and subCards {C1}, the result is [P] for
                            // SOURCE_CARD, [C1] for CHILD_CARD and [G] for SUB_CARD.
                            cardListCopy.remove(card);
                            subCardList.add(card);
                        }
                    }
                }
            } else {
                cardListCopy.remove(card);
            }
        }

        List<LinkCard> linkCardList = new ArrayList<LinkCard>();
        linkCardList.addAll(getLinkCards(parentCardList, SUB_CARD, SOURCE_CARD));
        linkCardList.addAll(getLinkCards(subCardList, SUB_CARD, CHILD_CARD));
        // A null source falls back to the SUB_CARD tab, so all three groups end up with source
        // SUB_CARD and route back to this collector.
        linkCardList.addAll(getLinkCards(cardListCopy, null, SUB_CARD));

        return linkCardList;
    }

}
