/*
 * Routes mobile actions named "executeCustomAction" to whichever CustomActionHandler bean claims
 * the action name, instead of running a process transition handler chain. The executor registers
 * itself with the actions execution manager after construction. Validation, the modification check
 * and execution each look the handler up again by action name. Unlike the base executor, no
 * ProcessActionCallback is supplied and the card's transition handlers are never consulted.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.custom;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.mobile.rest.app.action.MobileClientActionsExecutionManager;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.app.action.process.ProcessActionCallback;
import com.telsaria.thesis.core.app.mobile.rest.app.action.process.ProcessActionExecutor;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;

/**
 * The DependsOn makes the execution manager bean exist before register() runs at post-construct.
 */
@ManagedBean(CustomActionExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager")
public class CustomActionExecutor extends ProcessActionExecutor<MobileClientProcessAction> {

    public static final String NAME = "thesis_customActionExecutor";

    @Inject
    protected MobileClientActionsExecutionManager mobileClientActionsExecutionManager;

    @PostConstruct
    public void register() {
        mobileClientActionsExecutionManager.registerExecutor("executeCustomAction", NAME);
    }

    @Override
    protected ProcessActionCallback getProcessActionCallback(Card card, MobileClientProcessAction action) {
        // Null because the overridden executeFormCommitTransitionHandler below ignores the
        // callback and calls the handler directly.
        return null;
    }

    @Override
    protected void executeFormCommitTransitionHandler(Card card, MobileClientProcessAction action, HandlerExecutionVariables handlerExecutionVariables, @Nullable ProcessActionCallback processActionCallback) {
        // The lookup uses the name alone, so each step resolves the handler on its own rather than
        // sharing one instance.
        CustomActionHandler handler = getCustomActionHandler(action.getActionName());
        handler.executeAction(card, action);
    }

    @Override
    protected void validateAction(MobileClientProcessAction action) throws UnresolvableConflictException {
        // Replaces the base check entirely: a handler id is not required here, only a non-blank
        // action name. A null or blank name gives badRequest, a name no handler claims gives
        // actionCanNotBeExecuted, and a handler rejecting the parameters gives badRequest.
        if (action != null && !StringUtils.isBlank(action.getActionName())) {
            CustomActionHandler customActionHandler = getCustomActionHandler(action.getActionName());
            if (customActionHandler == null) {
                throw new UnresolvableConflictException(getMsg("CustomProcessAction.actionCanNotBeExecuted"));
            }
            if (!customActionHandler.isValidAction(action)) {
                log.warn("Bad action parameters by custom action handler");
                throw new UnresolvableConflictException(getMsg("ProcessAction.badRequest"));
            }
        } else {
            log.warn("Request to execute custom action with blank action name");
            throw new UnresolvableConflictException(getMsg("ProcessAction.badRequest"));
        }
    }

    @Override
    protected void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        CustomActionHandler customActionHandler = getCustomActionHandler(action.getActionName());
        customActionHandler.checkForUnresolvableModification(card, action);
    }

    protected CustomActionHandler getCustomActionHandler(String actionName) {
        // Fetches every CustomActionHandler bean on each call and returns the first whose
        // isApplicable accepts the name, in the map's iteration order. Returns null when none
        // does, e.g. for "foo" when only the task handler with its two names is deployed.
        Map<String, CustomActionHandler> handlers = AppBeans.getAll(CustomActionHandler.class);
        for (CustomActionHandler handler : handlers.values()) {
            if (handler.isApplicable(actionName)) {
                return handler;
            }
        }
        return null;
    }
}
