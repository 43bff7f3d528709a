/*
 * Collects a document's correspondence chain as LinkCard rows and builds the action that opens its
 * history tab. getLinkCards passes a null source, so convertCardToLinkCard sets both source and
 * tab to CORRESPONDENCE_CARD, the key under which ContextLinkedCard finds this collector again in
 * getTabByType. The linked card is then selected in the history table once the tab is open.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CorrespondentCardCollector extends AbstractLinkCardCollector {
    /**
     * Used both as the registry key and as the tab, which gives these rows the go-to-link,
     * no-delete flag.
     */
    public final static String CORRESPONDENCE_CARD = "CORRESPONDENCE_CARD";

    @Override
    public AbstractAction getTabToType(LinkCard linkCard, Frame frame, Card currentCard) {
        // Only the map values are read, so the insertion order kept here is the order the tabs are
        // opened in.
        Map<String, String> goToTab = new LinkedHashMap<String, String>();
        goToTab.put("tabsheet", "correspondenceHistoryTab");
        // Path of the table, inside the history frame, in which the linked card is selected.
        String tableName = "correspondenceHistoryFrame.historyTable";
        return getGoToTabAction(linkCard, frame, goToTab, tableName);
    }

    @Override
    public List<LinkCard> getLinkCards(Card currentCard, Map<String, Object> params) {
        // Non-documents have no correspondence history.
        if (!(currentCard instanceof Doc)) {
            return new ArrayList<LinkCard>();
        }

        // params must not be null and may hold a DocOfficeData under "docOfficeData".
        return getLinkCards(getNeededCards((Doc) currentCard, (DocOfficeData) params.get("docOfficeData")), null, CORRESPONDENCE_CARD);
    }

    protected List<Card> getNeededCards(Doc doc, DocOfficeData docOfficeData) {
        // Looked up by name on each call rather than cached like cardLinkService.
        CardService cardService = AppBeans.get("docflow_CardService");

        // Descendants of this document, excluding the document itself.
        List<Card> cardList = new ArrayList<Card>(getCardListFromTree(cardService.getCorrespondenceDescendants(doc), doc));
        if (docOfficeData != null && docOfficeData.getResponseToDoc() != null) {
            // When this document answers another, that document's ancestor chain is added too,
            // again without this document.
            cardList.addAll(getCardListFromTree(cardService.getCorrespondenceAncestors(docOfficeData.getResponseToDoc()), doc));

            return cardList;
        }

        return cardList;
    }
}
