/*
 * Contract for a link source: it collects LinkCard rows for a card and gives the navigation action
 * for one of its rows, which may be null.
 */
package com.telsaria.thesis.web.ui.common.links.collector;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;

public interface LinkCardCollector {
    AbstractAction getTabToType(LinkCard linkCard, Frame frame, Card currentCard);

    List<LinkCard> getLinkCardList(Card currentCard, Map<String, Object> params);
}
