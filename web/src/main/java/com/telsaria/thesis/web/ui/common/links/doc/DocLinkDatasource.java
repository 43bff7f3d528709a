/*
 * Supplies the link items for a document card by reading the relation list and the office data
 * from the screen parameters and passing both, with the card, to the linked-card helper.
 */
package com.telsaria.thesis.web.ui.common.links.doc;

import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.web.ui.common.links.CardLinkDatasource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DocLinkDatasource extends CardLinkDatasource {

    @Override
    protected List<LinkCard> getLinks(Map<String, Object> params) {
        List<LinkCard> linkCardList = (List<LinkCard>) params.get("custom$relationList");
        return contextLinkedCard.getLinkItems(card,
                linkCardList,
                Collections.singletonMap("docOfficeData", params.get("custom$docOfficeData")));
    }
}
