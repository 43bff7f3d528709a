/*
 * Spring bean that maps a source key to its LinkCardCollector; the constructor registers the
 * relation, correspondent and sub-card collectors. getLinkItems appends each relevant collector's
 * rows to the caller's list. It skips the relation collector, and it runs the correspondent
 * collector only for Doc cards. getTabByType sends a LinkCard to the collector registered under
 * its source to get the navigation action.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Класс, с помощью которого можно получить список связанных документов
 */
@Component(ContextLinkedCard.NAME)
public class ContextLinkedCard {
    public final static String NAME = "thesis_contextLinkedCard";

    /**
     * The map is a HashMap, so the order in which collectors run, and so the order of the appended
     * rows, is not fixed.
     */
    Map<String, LinkCardCollector> strategyMapCollectors = new HashMap<String, LinkCardCollector>();

    public ContextLinkedCard() {
        addFinderProcessor();
    }

    protected void addFinderProcessor() {
        putStrategyList(RelationCardCollector.RELATION_CARD, new RelationCardCollector());
        putStrategyList(CorrespondentCardCollector.CORRESPONDENCE_CARD, new CorrespondentCardCollector());
        putStrategyList(SubCardCollector.SUB_CARD, new SubCardCollector());
    }

    public List<LinkCard> getLinkItems(Card card, List<LinkCard> linkCards) {
        // Uses an empty immutable params map.
        return getLinkItems(card, linkCards, Collections.<String, Object>emptyMap());
    }

    public List<LinkCard> getLinkItems(Card card, List<LinkCard> linkCards, Map<String, Object> params) {
        for (String key : strategyMapCollectors.keySet()) {
            LinkCardCollector linkCardFinder = getStrategyList(key);
            // Relation links are the caller's list already (the card's relations as edited, with
            // unsaved adds and removals), so they are neither loaded nor added again.
            if (linkCardFinder != null && isStrategyListRelevant(key, card)
                    && !RelationCardCollector.RELATION_CARD.equals(key)) {
                List<LinkCard> cardList = linkCardFinder.getLinkCardList(card, params);
                // Mutates the caller's list in place; the same list instance is returned.
                linkCards.addAll(cardList);
            }
        }
        return linkCards;
    }

    public LinkCard convertCardToLinkCard(Card card, String source, String tab) {
        return AbstractLinkCardCollector.convertCardToLinkCard(card, source, tab);
    }

    protected LinkCardCollector getStrategyList(String id) {
        return strategyMapCollectors.get(id);
    }

    protected void putStrategyList(String id, LinkCardCollector linkCardFinder) {
        // The first registration for a key wins, and later puts with the same key are ignored.
        if (!strategyMapCollectors.containsKey(id)) {
            strategyMapCollectors.put(id, linkCardFinder);
        }
    }

    public AbstractAction getTabByType(LinkCard linkCard, Frame frame, Card currentCard) {
        // The source must be a registered key, or the lookup returns null. Sub-card rows work
        // because their source is SUB_CARD either directly or through the tab fallback. For
        // relation rows this returns null, because RelationCardCollector supplies no action.
        return getStrategyList(linkCard.getSource()).getTabToType(linkCard, frame, currentCard);
    }

    protected boolean isStrategyListRelevant(String id, Card card) {
        // True for every key except CORRESPONDENCE_CARD, which is relevant only when the card is a
        // Doc.
        return !CorrespondentCardCollector.CORRESPONDENCE_CARD.equals(id) || card instanceof Doc;

    }
}
