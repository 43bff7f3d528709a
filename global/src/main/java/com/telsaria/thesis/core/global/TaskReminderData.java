package com.telsaria.thesis.core.global;

import com.telsaria.workflow.core.entity.CardInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Notifications for the startup screen's reminder panel: the user's card infos, newest first.
 */
public class TaskReminderData implements Serializable {

    private static final long serialVersionUID = -5514180939626154137L;

    protected List<CardInfo> cardInfoList = new ArrayList<>();

    public List<CardInfo> getCardInfoList() {
        return cardInfoList;
    }

    public void setCardInfoList(List<CardInfo> cardInfoList) {
        this.cardInfoList = cardInfoList;
    }
}
