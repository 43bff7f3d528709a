package com.telsaria.thesis.core.sys.mybatis.loaders;

import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Cards are loaded first; card info rows from a second statement with the same parameters are
 * attached as user id sets.
 */
public class MyBatisCardLoader extends HazelcastMyBatisLoader {
    protected String cardInfoMapperName;

    @Override
    protected List<? extends TsCard> selectItems(Map<String, Object> params) {
        List<TsCard> cards = sqlSession.selectList(mapperName, params);
        // The second query runs only when cards were found.
        if (CollectionUtils.isNotEmpty(cards)) {
            List<CardInfo> cardInfo = sqlSession.selectList(cardInfoMapperName, params);
            merge(cards, cardInfo);
        }
        return cards;
    }

    protected void merge(List<TsCard> cards, List<CardInfo> cardInfos) {
        Map<UUID, TsCard> cardMap = new HashMap<>();
        for (TsCard card : cards) {
            cardMap.put(card.getId(), card);
        }

        for (CardInfo cardInfo : cardInfos) {
            TsCard card = cardMap.get(cardInfo.getCard().getId());
            // Info rows for cards outside this result are ignored.
            if (card == null) {
                continue;
            }
            // The set is created lazily, so cards with no info rows keep a null set.
            if (card.getCardInfoUsersIds() == null) {
                card.setCardInfoUsersIds(new HashSet<>());
            }
            card.getCardInfoUsersIds().add(cardInfo.getUser().getId());
        }
    }

    public String getCardInfoMapperName() {
        return cardInfoMapperName;
    }

    public void setCardInfoMapperName(String cardInfoMapperName) {
        this.cardInfoMapperName = cardInfoMapperName;
    }
}
