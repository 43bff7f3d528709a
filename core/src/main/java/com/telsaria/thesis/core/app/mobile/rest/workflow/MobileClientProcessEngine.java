/*
 * Declares the process operations behind the mobile client: starting a process by id, cancelling a
 * process instance, performing a process action, and running a transition handler for a request or
 * for a given handler id. Attachments are passed as lists of maps from names to values, and
 * results come back as ActionResult or TransitionHandlerExecutionResult.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface MobileClientProcessEngine {

    String NAME = "thesis_mobileClientProcessEngine";

    ActionResult startProcess(ActionRequest request, UUID procId, List<Map<String, Object>> procAttachments);

    ActionResult cancelProcess(ActionRequest request, UUID procInstanceId, List<Map<String, Object>> procInstanceAttachments);

    ActionResult performProcessAction(ActionRequest request, List<Map<String, Object>> attachments);

    TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request);

    TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request, UUID handlerId);

}
