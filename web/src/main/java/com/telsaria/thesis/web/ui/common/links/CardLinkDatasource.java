/*
 * A collection datasource for a card's links table that builds its rows without querying them
 * itself. On each load it takes the card and a prepared list of link nodes from the refresh
 * parameters and hands both to a context-linked-card bean, which returns the LinkCard rows. The
 * rows are stored by id with listeners attached. Both helper beans are fetched from AppBeans
 * lazily on first load and reused afterwards.
 */
package com.telsaria.thesis.web.ui.common.links;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.CardLinkService;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.web.ui.common.links.collector.ContextLinkedCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Источник данных для таблицы связей карточки: узлы строятся по карточке и списку связей,
 * переданным в параметрах обновления
 */
public class CardLinkDatasource extends CollectionDatasourceImpl<LinkCard, UUID> {
    /**
     * Fetched lazily by getCardLinkService from the "docflow_CardLinkService" bean on the first
     * load that has a card.
     */
    protected CardLinkService cardLinkService;
    protected ContextLinkedCard contextLinkedCard;
    protected Card card;

    protected void getCardLinkService() {
        if (cardLinkService == null) {
            cardLinkService = (CardLinkService) AppBeans.get("docflow_CardLinkService");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadData(Map<String, Object> params) {
        // Listeners are detached from the previous rows before the map is cleared, so the old rows
        // stop reporting changes to this datasource.
        for (Object entity : data.values()) {
            detachListener((Instance) entity);
        }
        data.clear();
        card = (Card) params.get("custom$card");
        // Without a "custom$card" parameter the datasource is left empty and no beans are fetched.
        if (card == null)
            return;
        getContextLinkedCard();
        getCardLinkService();
        List<LinkCard> linkCards = getLinks(params);
        for (LinkCard linkCard : linkCards) {
            // Rows are keyed by id, so a repeated id keeps only the last row.
            data.put(linkCard.getId(), linkCard);
            attachListener(linkCard);
        }
    }

    /**
     * Возвращает для текущей карточки все связанные узлы для отображения в таблице "Связи“ в карточке"
     */
    protected List<LinkCard> getLinks(Map<String, Object> params) {
        List<LinkCard> linkCardList = (List<LinkCard>) params.get("custom$relationList");
        // A missing relation list is replaced by an empty one, so the bean always receives a list.
        if (linkCardList == null)
            linkCardList = Lists.newArrayList();

        return contextLinkedCard.getLinkItems(card, linkCardList);
    }

    /**
     * Обновляет данные в режиме NEVER, после чего возвращает режим обновления ALWAYS
     */
    @Override
    public void refresh() {
        setRefreshMode(CollectionDatasource.RefreshMode.NEVER);
        super.refresh();
        setRefreshMode(CollectionDatasource.RefreshMode.ALWAYS);
    }

    private void getContextLinkedCard() {
        if (contextLinkedCard == null) {
            contextLinkedCard = (ContextLinkedCard) AppBeans.get("thesis_contextLinkedCard");
        }
    }
}
