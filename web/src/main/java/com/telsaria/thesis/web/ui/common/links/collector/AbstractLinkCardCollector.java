/*
 * Builds LinkCard rows for the links panel of a card and the navigation action for a row.
 * getLinkCardList returns an empty list for a null card; otherwise it fetches CardLinkService on
 * first use and hands off to the subclass's getLinkCards. Subclasses use the shared helpers:
 * getCardListFromTree flattens a card tree without the current card, and
 * getLinkCards/convertCardToLinkCard wrap each card with its source, tab, description, entity
 * caption and editable flag. The GoToTab action opens the given tab sheets on a document editor
 * and then selects the linked card in a named table.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.google.common.collect.Lists;
import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.web.gui.WebWindow;
import com.telsaria.thesis.core.app.CardLinkService;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.basicdoc.editor.AbstractDocEditor;
import com.telsaria.thesis.web.ui.common.CardTabSheetHelper;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractLinkCardCollector implements LinkCardCollector {
    private static final String UNKNOWN_CARD_TYPE = "Unknown";

    private static final String GO_TO_TAB_ACTION_ID = "goToTab";

    /**
     * Values for LinkCard editable: getEditableValue gives 1 only for the RELATION_CARD tab and 0
     * for every other tab.
     */
    public static final int ENABLE_GO_TO_LINK_AND_DISABLE_DELETE = 0;
    public static final int DISABLE_GO_TO_LINK_AND_ENABLE_DELETE = 1;

    protected CardLinkService cardLinkService;

    @Override
    public List<LinkCard> getLinkCardList(Card currentCard, Map<String, Object> params) {
        // A null card gives a new empty mutable list, and the service is not looked up.
        if (currentCard == null) {
            return Lists.newArrayList();
        }
        // This has to run before the subclass hook, because getRelationDocs reads cardLinkService.
        initCardLinkService();
        return getLinkCards(currentCard, params);
    }

    protected abstract List<LinkCard> getLinkCards(Card currentCard, Map<String, Object> params);

    protected List<Card> getCardListFromTree(Tree<Card> treeCard, Card currentCard) {
        List<Card> cardList = new ArrayList<Card>();
        if (treeCard != null) {
            // Each node from toList is read through getCardFromNode; null data and the current
            // card are dropped, and duplicates are not removed.
            List<Node<Card>> rootNodes = treeCard.toList();
            for (Node<Card> node : rootNodes) {
                Card cardFromNode = getCardFromNode(node);
                if (cardFromNode != null && (!cardFromNode.equals(currentCard))) {
                    cardList.add(cardFromNode);
                }
            }
        }
        return cardList;
    }

    protected List<LinkCard> getLinkCards(List<Card> cardList, String source, String tab) {
        List<LinkCard> linkCardList = new ArrayList<LinkCard>();
        // A null list or a null tab gives an empty list; null cards inside the list are skipped,
        // so a singleton null list also gives an empty list.
        if (cardList != null && tab != null) {
            for (Card card : cardList) {
                if (card != null) {
                    LinkCard linkCard = convertCardToLinkCard(card, source, tab);
                    linkCardList.add(linkCard);
                }
            }
        }
        return linkCardList;
    }

    public static LinkCard convertCardToLinkCard(Card card, String source, String tab) {
        LinkCard linkCard = new LinkCard();
        // A null source falls back to the tab. For example, RelationCardCollector passes (null,
        // RELATION_CARD), so the source becomes RELATION_CARD, which is the key
        // ContextLinkedCard.getTabByType uses to find the collector.
        if (source == null) {
            linkCard.setSource(tab);
        } else {
            linkCard.setSource(source);
        }

        linkCard.setTab(tab);

        // The description is read only when the property is loaded and accessible on the entity;
        // otherwise it stays null.
        String description = TsPersistenceHelper.isPropertyAccessible((Entity) card, "description") ?
                card.getDescription() :
                null;
        linkCard.setDescription(description);

        String docType = getEntityCaption(card);
        linkCard.setCardType(docType);

        linkCard.setRelationCard(card);

        // The flag comes from the tab, not the source: SubCardCollector rows with source SUB_CARD
        // still get 0.
        int editable = getEditableValue(tab);
        linkCard.setEditable(editable);

        return linkCard;
    }

    protected AbstractAction getGoToTabAction(LinkCard linkCard, Frame frame,
                                              Map<String, String> goToTab, String tableName) {
        return new GoToTab(linkCard, frame, goToTab, tableName);
    }

    private static class GoToTab extends AbstractAction {
        private LinkCard linkCard;
        private Frame frame;
        private Map<String, String> goToTab;
        private String tableName;

        protected GoToTab(LinkCard linkCard, Frame frame,
                          Map<String, String> goToTab, String tableName) {
            super(GO_TO_TAB_ACTION_ID);
            this.linkCard = linkCard;
            this.frame = frame;
            this.goToTab = goToTab;
            this.tableName = tableName;
        }

        @Override
        public void actionPerform(Component component) {
            // A null link card makes the action do nothing.
            if (linkCard != null) {
                initTabs(goToTab);
            }
        }

        private void initTabs(Map<String, String> goToTab) {
            if (goToTab != null) {
                for (String tabSheet : goToTab.values()) {
                    // The frame must be a WebWindow whose owner is an AbstractCardEditor. Only an
                    // AbstractDocEditor opens the tabs; any other editor opens none, but the
                    // selection still runs.
                    AbstractCardEditor cardEditor = (AbstractCardEditor) ((WebWindow) frame).getFrameOwner();
                    if (cardEditor instanceof AbstractDocEditor) {
                        CardTabSheetHelper helper = ((AbstractDocEditor) cardEditor).getCardTabSheetHelper();
                        helper.openTab(tabSheet);
                    }
                }
                // Selection runs after every tab has been opened, and only when a tab map was
                // given.
                selectCard();
            }
        }

        private void selectCard() {
            Table table = (Table) frame.getComponent(tableName);
            // The card is selected only if the table exists and its datasource already holds an
            // item with the related card's id.
            if (table != null && table.getDatasource().containsItem(linkCard.getRelationCard().getId())) {
                table.setSelected((Entity) linkCard.getRelationCard());
            }
        }
    }

    /**
     * A null card gets the fixed caption "Unknown"; otherwise the localized caption of its meta
     * class is used.
     */
    private static String getEntityCaption(Card document) {
        if (document != null) {
            MetaClass docMetaClass = document.getMetaClass();
            return AppBeans.get(MessageTools.class).getEntityCaption(docMetaClass);
        } else {
            return UNKNOWN_CARD_TYPE;
        }
    }

    protected Card getCardFromNode(Object item) {
        // Unchecked cast: the item must be a Node<Card>, or this throws ClassCastException.
        return ((Node<Card>) item).getData();
    }

    protected List<CardRelation> getRelationDocs(Card card) {
        return cardLinkService.getCardRelations(card);
    }

    /**
     * Callers pass the tab here, despite the parameter name.
     */
    private static int getEditableValue(String source) {
        if (RelationCardCollector.RELATION_CARD.equals(source)) {
            return DISABLE_GO_TO_LINK_AND_ENABLE_DELETE;
        }

        return ENABLE_GO_TO_LINK_AND_DISABLE_DELETE;
    }

    /**
     * Only fills the cached service field.
     */
    private void initCardLinkService() {
        // The bean is looked up by name only on the first call, and the cached field is reused
        // afterwards.
        if (cardLinkService == null) {
            cardLinkService = AppBeans.get("docflow_CardLinkService");
        }
    }
}
