/*
 * Collects the cards joined to the current card by CardRelation records, loaded through
 * CardLinkService. Both ends of each relation are taken, and null ends and the current card are
 * dropped. The resulting rows get tab and source RELATION_CARD and editable value 1, and this
 * collector has no navigation action.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelationCardCollector extends AbstractLinkCardCollector {
    public final static String RELATION_CARD = "RELATION_CARD";

    @Override
    public AbstractAction getTabToType(LinkCard linkCard, Frame frame, Card currentCard) {
        // Relation rows have no navigation action, so getTabByType yields null for them.
        return null;
    }

    @Override
    public List<LinkCard> getLinkCards(Card currentCard, Map<String, Object> params) {
        List<Card> cardList = getCards(currentCard);

        return getLinkCards(cardList, null, RELATION_CARD);
    }

    protected List<Card> getCards(Card currentCard) {
        List<CardRelation> cardRelations = getRelationDocs(currentCard);
        return iterateCardRelation(cardRelations, currentCard);
    }

    private List<Card> iterateCardRelation(List<CardRelation> items, Card currentCard) {
        List<Card> cardList = new ArrayList<Card>();
        // For current card A, a relation A→B adds B and a relation C→A adds C. A card that appears
        // in several relations is added once per relation.
        for (CardRelation item : items) {
            Card relatedCard = item.getRelatedCard();
            Card card = item.getCard();

            addRelatedCard(cardList, relatedCard, currentCard);
            addRelatedCard(cardList, card, currentCard);
        }

        return cardList;
    }

    private void addRelatedCard(List<Card> cardList, Card relatedCard, Card currentCard) {
        // currentCard must not be null; getLinkCardList checks this before it gets here.
        if (relatedCard != null && !currentCard.equals(relatedCard)) {
            cardList.add(relatedCard);
        }
    }
}
