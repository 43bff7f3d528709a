/*
 * Implements CardManager in the portal by looking up CardService on every call and returning the
 * actors string that the service builds for the card.
 */
package com.telsaria.thesis.portal.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.CardManager;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.workflow.core.entity.Card;

import org.springframework.stereotype.Component;

@Component("thesis_CardManager")
public class CardManagerPortalImpl implements CardManager {

    @Override
    public String getCurrentActorsString(Card card) {
        CardService cardService = AppBeans.get(CardService.class);
        return cardService.getCurrentActorsString(card);
    }
}
