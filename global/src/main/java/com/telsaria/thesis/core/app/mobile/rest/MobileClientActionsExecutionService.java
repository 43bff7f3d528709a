/*
 * Declares one entry point that takes a card action execution request and returns the card actions
 * execution response for it.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;

public interface MobileClientActionsExecutionService {

    String NAME = "thesis_mobileClientActionsExecutionService";

    CardActionsExecutionResponse processRequest(CardActionExecutionRequest executionRequest);
}
