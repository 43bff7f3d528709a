/*
 * Exposes process-information queries as a named Spring service. Every method passes its arguments
 * unchanged to the injected ProcessInfoAPI bean and returns that bean's result. No state is kept
 * here besides the injected reference. Behaviour on a null card, an unknown code or a missing
 * process is therefore whatever ProcessInfoAPI does.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.thesis.core.app.ProcessInfoService;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Registered under the bean name thesis_ProcessInfoService and implementing ProcessInfoService, so
 * callers can reach it by that name or through the interface.
 */
@Service("thesis_ProcessInfoService")
public class ProcessInfoServiceBean implements ProcessInfoService {
/**
 * Set by the container through injection. Every method dereferences it, so the bean must be fully
 * wired before any call is made.
 */
@Inject
protected ProcessInfoAPI processInfoAPI;

public com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph getActivitiesGraph(com.telsaria.workflow.core.entity.Proc proc) {
return processInfoAPI.getActivitiesGraph(proc);
}

public Boolean isDecisionTrue(com.telsaria.thesis.core.entity.processinfo.ActivityNode activityNode, com.telsaria.workflow.core.entity.Card card, com.telsaria.workflow.core.entity.Proc proc) {
return processInfoAPI.isDecisionTrue(activityNode, card, proc);
}

public List<String> getCurrentStateCardRoleCodes(com.telsaria.workflow.core.entity.Card card) {
return processInfoAPI.getCurrentStateCardRoleCodes(card);
}

public String getProcStatesAsString(String params) {
return processInfoAPI.getProcStatesAsString(params);
}

public List<String> getProcStateNames(com.telsaria.workflow.core.entity.Proc proc) {
return processInfoAPI.getProcStateNames(proc);
}

public List<com.telsaria.workflow.core.entity.ProcState> getProcStates(com.telsaria.workflow.core.entity.Proc proc) {
return processInfoAPI.getProcStates(proc);
}

public List<com.telsaria.workflow.core.entity.ProcState> loadProcStatesInclusively(com.telsaria.workflow.core.entity.Proc proc, List<String> states) {
return processInfoAPI.loadProcStatesInclusively(proc, states);
}

public List<com.telsaria.workflow.core.entity.ProcState> loadProcStatesExclusively(com.telsaria.workflow.core.entity.Proc proc, List<String> states) {
return processInfoAPI.loadProcStatesExclusively(proc, states);
}

public com.telsaria.workflow.core.entity.Proc loadProcByCode(String code, String view) {
return processInfoAPI.loadProcByCode(code, view);
}

public boolean isSingleUserProcRole(@Nullable com.telsaria.workflow.core.entity.ProcRole procRole) {
return processInfoAPI.isSingleUserProcRole(procRole);
}

public boolean isMultiUserProcRole(@Nullable com.telsaria.workflow.core.entity.ProcRole procRole) {
return processInfoAPI.isMultiUserProcRole(procRole);
}

/**
 * Two overloads follow. This one passes no view name, and the next one passes an explicit procView
 * through. Both may return null.
 */
@Nullable
public com.telsaria.workflow.core.entity.Proc getActiveProcess(com.telsaria.workflow.core.entity.Card card) {
return processInfoAPI.getActiveProcess(card);
}

@Nullable
public com.telsaria.workflow.core.entity.Proc getActiveProcess(com.telsaria.workflow.core.entity.Card card, String procView) {
return processInfoAPI.getActiveProcess(card, procView);
}

/**
 * Answered entirely by ProcessInfoAPI, like every other method in this class.
 */
public boolean isActiveProcessExists(com.telsaria.workflow.core.entity.Card card) {
return processInfoAPI.isActiveProcessExists(card);
}

}
