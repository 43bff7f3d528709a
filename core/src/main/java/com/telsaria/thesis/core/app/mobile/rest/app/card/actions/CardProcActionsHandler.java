/*
 * Contract for beans that take a card's process actions, plus its access manager, and return the
 * list the caller should use.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.actions;

import com.telsaria.thesis.core.app.mobile.rest.dto.CardProcessAction;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

public interface CardProcActionsHandler {
    static final String PREFIX = "thesis_procActionsHandler_";

    /**
     * Implementations may change and return the given list, or build and return a new one, so
     * callers must use the return value.
     */
    List<CardProcessAction> getProcActions(Card card, CardAccessManager cardAccessManager, List<CardProcessAction> actions);
}
