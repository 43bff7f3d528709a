/*
 * Receives the result of a pre-process transition handler chain: one method is called on success,
 * the other on failure.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;

public interface ProcessActionCallback {

    void executeProcessAction(HandlerExecutionVariables variables);

    void handlerExecutionChainFailed(HandlerExecutionVariables variables);
}
