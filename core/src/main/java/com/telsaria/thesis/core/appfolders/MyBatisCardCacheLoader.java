/*
 * Loads cards through a MyBatis session and, when any are found, runs a second query with the same
 * parameters to attach card-info user ids to them. selectItems overrides the parent's item query,
 * and merge joins the two result lists in memory by card id.
 */
package com.telsaria.thesis.core.appfolders;

import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;

public class MyBatisCardCacheLoader extends MyBatisCacheLoader {

    /**
     * Statement id of the second query. It must be set before selectItems returns a non-empty card
     * list.
     */
    protected String cardInfoMapperName;

    public void setCardInfoMapperName(String cardInfoMapperName) {
        this.cardInfoMapperName = cardInfoMapperName;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List selectItems(Map<String, Object> params) {
        List<TsCard> cards = sqlSession.selectList(mapperName, params);
        // The second query is skipped when no cards come back, so an empty or null list is
        // returned unchanged.
        if (CollectionUtils.isNotEmpty(cards)) {
            List<CardInfo> cardInfo = sqlSession.selectList(cardInfoMapperName, params);
            merge(cards, cardInfo);
        }
        return cards;
    }

    /**
     * Indexes the cards by id, then adds each card info's user id to its card's id set, creating
     * the set on first use. Card infos whose card is not in the list are skipped, and a repeated
     * user id is kept once.
     */
    protected void merge(List<TsCard> cards, List<CardInfo> cardInfos) {
        Map<UUID, TsCard> cardMap = new HashMap<UUID, TsCard>();

        for (TsCard card : cards) {
            cardMap.put(card.getId(), card);
        }

        for (CardInfo cardInfo : cardInfos) {
            TsCard card = cardMap.get(cardInfo.getCard().getId());
            if (card == null) continue;
            if (card.getCardInfoUsersIds() == null) {
                card.setCardInfoUsersIds(new HashSet<UUID>());
            }
            card.getCardInfoUsersIds().add(cardInfo.getUser().getId());
        }
    }
}
