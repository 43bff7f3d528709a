/*
 * Contract for supplying the originator, list item texts and extra header texts that the mobile
 * client shows for one card type.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.info;

import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.CardOriginatorInfo;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

public interface MobileClientCardInfoProvider<T extends Card> {

    CardOriginatorInfo getCardOriginatorInfo(T card);

    List<String> getListItemInfo(T card);

    List<String> getAdditionalHeaderInfo(T card);
}
