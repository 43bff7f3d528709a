/*
 * Client-side CardManager that looks up CardService through AppBeans on every call and returns
 * that service's current-actors string for the card.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.CardManager;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.workflow.core.entity.Card;

public class CardManagerClientImpl implements CardManager {

    @Override
    public String getCurrentActorsString(Card card) {
        CardService cardService = AppBeans.get(CardService.class);
        return cardService.getCurrentActorsString(card);
    }
}
