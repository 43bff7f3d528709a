/*
 * Passes getCurrentActorsString straight through to the injected CardWorker and returns its result
 * unchanged.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

public class CardManagerBean implements CardManager {

    @Inject
    private CardWorker cardWorker;

    @Override
    public String getCurrentActorsString(Card card) {
        return cardWorker.getCurrentActorsString(card);
    }
}
