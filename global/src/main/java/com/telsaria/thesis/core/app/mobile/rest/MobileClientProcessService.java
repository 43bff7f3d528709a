/*
 * Declares process actions for mobile clients: older action, start and cancel calls that take
 * attachments as lists of maps, and transition handler execution.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface MobileClientProcessService {

    String NAME = "thesis_mobileClientProcessService";

    /**
     * The three calls marked deprecated return ActionResult; executeTransitionHandler is the path
     * without that mark.
     */
    @Deprecated
    ActionResult performProcessAction(ActionRequest request, List<Map<String, Object>> attachments);

    @Deprecated
    ActionResult startProcess(ActionRequest request, UUID procDefinitionUuid, List<Map<String, Object>> attachments);

    @Deprecated
    ActionResult cancelProcess(ActionRequest request, UUID procDefinitionUuid, List<Map<String, Object>> attachments);

    TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request);

    /**
     * Overload that also names the process definition by id.
     */
    TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request, UUID procDefinitionUuid);
}
