/*
 * Edit rules for package documents, built on the document checks. The constructor reads workflow
 * data once: the card's assignments and, only when a process id is set and the process has
 * started, the systemProcessStates variable. The EdmSendingImprovement flag is derived from that
 * set at construction, so later process changes do not affect this instance.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Map;
import java.util.Set;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(PackageDocAccessManager.NAME)
public class PackageDocAccessManager<T extends PackageDoc> extends DocAccessManager<T>{
    public static final String NAME = "ts_packageDocAccessManager";

    protected WfService wfService = AppBeans.get(WfService.class);
    protected Set<AssignmentInfo> assignmentInfos;
    @SuppressWarnings("unchecked")
    protected Set<String> systemProcessStates;
    protected boolean isEdmSendingImprovementProcessState;

    public PackageDocAccessManager(T item, Map<String, Object> params) {
        super(item, params);
        assignmentInfos = wfService.getAssignmentInfos(item);
        if ((item.getJbpmProcessId() != null) && wfService.processStarted(item))
            systemProcessStates = (Set<String>)wfService.getProcessVariables(item).get("systemProcessStates");
        isEdmSendingImprovementProcessState = isSystemProcessState("EdmSendingImprovement");
    }

    public boolean isLockedFieldEditable() {
        // Locked fields need general edit rights and a package that is not inbound. Once a process
        // id exists they stay editable only in the EdmSendingImprovement state with at least one
        // assignment. For example, with a process id, the flag true and an empty assignment set,
        // the result is false.
        if (isGlobalEditable() && !item.getEdmInbound()) {
            boolean processStarted = item.getJbpmProcessId() != null;
            if (!processStarted) {
                return true;
            } else if (isEdmSendingImprovement() && isCardAssignmentToUser()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected boolean isEdmSendingImprovement() {
        return isEdmSendingImprovementProcessState;
    }

    protected boolean isSystemProcessState(String state) {
        // An unstarted process or a missing process variable leaves the set null, which counts as
        // not being in any state.
        if (systemProcessStates != null) {
            return systemProcessStates.contains(state);
        } else {
            return false;
        }
    }

    @Override
    protected boolean isEdmPackageReceivingProcActive() {
        return false;
    }

    @Override
    public boolean isEdmDocumentFieldsEditable() {
        return userSessionTools.isCurrentUserInRole("EdmCuratorRole") && WfUtils.isCardInState(item, "InboundProcessing");
    }

    protected boolean isCardAssignmentToUser() {
        return (assignmentInfos != null) && (assignmentInfos.size() > 0);
    }
}
