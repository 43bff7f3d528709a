/*
 * Contract for a pluggable custom mobile action: claim action names, validate request parameters,
 * reject a card that no longer allows the action, then perform it.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.custom;

import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.workflow.core.entity.Card;

public interface CustomActionHandler {

    boolean isApplicable(String actionName);

    boolean isValidAction(MobileClientProcessAction action);

    void checkForUnresolvableModification(Card card, MobileClientProcessAction action);

    void executeAction(Card card, MobileClientProcessAction action);
}
