/*
 * Exposes the mobile-client process operations as a service by passing every call, arguments
 * unchanged, to the injected MobileClientProcessEngine and returning its result. Validation,
 * transactions, handler execution and mapping to HTTP codes all happen in the engine, so this
 * class adds no behaviour of its own.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.telsaria.thesis.core.app.mobile.rest.MobileClientProcessService;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ActionResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientProcessService")
public class MobileClientProcessServiceImpl implements MobileClientProcessService {

    @Inject
    protected MobileClientProcessEngine mobileClientProcessEngine;

    @Override
    public ActionResult performProcessAction(ActionRequest actionRequest, List<Map<String, Object>> formCommitData) {
        return mobileClientProcessEngine.performProcessAction(actionRequest, formCommitData);
    }

    @Override
    public ActionResult startProcess(ActionRequest request, UUID processId, List<Map<String, Object>> formCommitData) {
        return mobileClientProcessEngine.startProcess(request, processId, formCommitData);
    }

    @Override
    public ActionResult cancelProcess(ActionRequest request, UUID processId, List<Map<String, Object>> formCommitData) {
        return mobileClientProcessEngine.cancelProcess(request, processId, formCommitData);
    }

    /**
     * Leaves the choice of process to the engine; the overload below lets the caller name the
     * process by id.
     */
    @Override
    public TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request) {
        return mobileClientProcessEngine.executeTransitionHandler(request);
    }

    @Override
    public TransitionHandlerExecutionResult executeTransitionHandler(ActionRequest request, UUID procId) {
        return mobileClientProcessEngine.executeTransitionHandler(request, procId);
    }
}
