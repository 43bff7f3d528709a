/*
 * Contract for running one mobile-client card action of type T on the card with the given id,
 * returning a response that is sent back to the client.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;

import java.util.UUID;

public interface ActionExecutor<T extends MobileClientCardAction> {
    CardActionsExecutionResponse execute(UUID cardId, CardActionExecutionRequest request, T action);
}
