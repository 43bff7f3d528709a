/*
 * Exposes mobile action processing as a Spring service, passing each request unchanged to
 * MobileClientActionsExecutionManager and returning whatever response that manager produces.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientActionsExecutionService;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionExecutionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.CardActionsExecutionResponse;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientActionsExecutionService")
public class MobileClientActionsExecutionServiceImpl implements MobileClientActionsExecutionService {
    @Inject
    protected MobileClientActionsExecutionManager mobileClientActionsExecutionManager;

    @Override
    public CardActionsExecutionResponse processRequest(CardActionExecutionRequest request) {
        return mobileClientActionsExecutionManager.processRequest(request);
    }
}
