/*
 * Adds document rules to the card rules. Start and cancel are refused for templates and for
 * versions of other documents. Starting also needs the doc_initiator role and a package document
 * with no running process. Curators in the EdmCuratorRole may cancel while the card is in certain
 * retry states, which are matched against a comma-separated state string. Registered documents
 * also exclude the Registration process code.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.google.common.base.Splitter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collection;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(DefaultDocProcessActionsManager.NAME)
public class DefaultDocProcessActionsManager<T extends Doc>
        extends DefaultCardProcessActionsManager<T> {

    public static final String NAME = "ts_defaultDocProcessActionsManager";

    @Inject
    protected ProcessInfoService processInfoService;

    @Override
    public List<String> getVisibleActions(T card, Collection<AssignmentInfo> assignmentInfos) {
        List<String> visibleActions = super.getVisibleActions(card, assignmentInfos);
        // The "Registration.NotCompleted" action is dropped only when the current user holds both
        // Initiator and Secretary roles in the Registration process. List.remove drops only its
        // first occurrence.
        if (userSessionTools.isCurrentUserInProcRole(card, "Registration", "Initiator")
                && userSessionTools.isCurrentUserInProcRole(card, "Registration", "Secretary")) {
            visibleActions.remove("Registration.NotCompleted");
        }
        return visibleActions;
    }

    @Override
    public boolean isStartProcessEnabled(T card) {
        // Each condition must hold. The first failing one ends the check, so the role and
        // package-document lookups run only for non-version, non-template cards.
        return super.isStartProcessEnabled(card)
                && card.getVersionOf() == null
                && !card.getTemplate()
                && isCurrentUserHasStartProcessRole()
                && !isAtPackageDocWithActiveProc(card);
    }

    protected boolean isAtPackageDocWithActiveProc(T card) {
        // The package document counts as active only when it has both a process and a jBPM process
        // id.
        return card.getPackageDoc() != null
                && card.getPackageDoc().getProc() != null
                && card.getPackageDoc().getJbpmProcessId() != null;
    }

    @Override
    public List<String> getExcludedProcessCodes(T card) {
        List<String> excludedProcesses = super.getExcludedProcessCodes(card);
        // A null registered flag is treated as not registered, so Registration stays available.
        if (BooleanUtils.isTrue(card.getRegistered())) {
            excludedProcesses.add("Registration");
        }
        return excludedProcesses;
    }

    protected boolean isCurrentUserHasStartProcessRole() {
        return userSessionTools.isCurrentUserInRole("doc_initiator");
    }

    @Override
    public boolean isCancelProcessEnabled(T card) {
        // The curator path can grant cancel even when the base admin, creator or initiator check
        // fails. Templates and versions are still refused, and a null template flag counts as not
        // a template.
        return (super.isCancelProcessEnabled(card) || isCancelProcessEnabledToEdmCurator(card))
                && BooleanUtils.isNotTrue(card.getTemplate())
                && card.getVersionOf() == null;
    }

    protected boolean isCancelProcessEnabledToEdmCurator(T card) {
        return card.getJbpmProcessId() != null
                && userSessionTools.isCurrentUserInRole("EdmCuratorRole")
                && isCardInOneOfEdmSendingStates(card, getEdmStatesWhereCuratorCanCancelProcess());
    }

    protected String[] getEdmStatesWhereCuratorCanCancelProcess() {
        return new String[] {"EdmSendingSigningPreparationRetry",
                "EdmResponseSigningAttachmentsGenerationRetry",
                "EdmResponseSigningPreparationRetry"};
    }

    protected boolean isCardInOneOfEdmSendingStates(TsCard card, String... states) {
        if (StringUtils.isNotBlank(card.getState())) {
            // The state may hold parallel states separated by commas. Each part is trimmed before
            // matching, and a blank state matches nothing.
            Iterable<String> parallelStates = Splitter.on(",").trimResults().split(card.getState());

            for (String parallelState : parallelStates) {
                for (String state : states) {
                    // A part matches on an exact name or a name ending in "_" plus the state. For
                    // example, "Endorsement, Sub_EdmSendingSigningPreparationRetry" matches
                    // through its second part.
                    if (state.equals(parallelState) || StringUtils.endsWith(parallelState, "_" + state)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isCancelProcessEnabled(T card, User user) {
        // The two-argument check uses the same template and version limits as the current-user
        // check. It has no curator path.
        return super.isCancelProcessEnabled(card, user)
                && BooleanUtils.isNotTrue(card.getTemplate())
                && card.getVersionOf() == null;
    }
}
