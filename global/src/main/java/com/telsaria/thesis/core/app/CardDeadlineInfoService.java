/*
 * Service contract returning a tree of card deadline info for a deadline period, bounded by from
 * and countAtList, plus a count of deadline cards.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;

public interface CardDeadlineInfoService {

    String NAME = "ts_cardDeadlineInfoService";

    Tree<CardDeadlineInfo> getCardDeadlineInfoTree(String deadlinePeriod, int from, int countAtList);

    Long getDeadlineCardsCount();
}
