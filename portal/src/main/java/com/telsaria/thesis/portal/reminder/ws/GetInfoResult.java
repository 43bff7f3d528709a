package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;

/**
 * The notifications (card infos) the reminder web service selected for the GetInfo operations.
 */
public class GetInfoResult {

    protected List<CardInfo> cardInfoList;

    public List<CardInfo> getCardInfoList() {
        return cardInfoList;
    }

    public void setCardInfoList(List<CardInfo> cardInfoList) {
        this.cardInfoList = cardInfoList;
    }
}
