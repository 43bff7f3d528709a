/*
 * Gives the base rules for any card. It lists the actions a card screen may show and decides
 * whether a process may be started, cancelled or restarted. Actions come from a fixed list plus
 * those of every assignment info. Before that list is built, an extra assignment info from
 * getAdditionalActionsAssignmentInfo is merged into the caller's collection. Excluded process
 * codes come from a fresh list that subclasses extend. Cancel rights depend on a running jBPM
 * process plus an admin, creator or initiator check.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.google.common.collect.Lists;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TsCardProc;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

@ManagedBean(DefaultCardProcessActionsManager.NAME)
public class DefaultCardProcessActionsManager<T extends Card> implements CardProcessActionsManager<T> {

    public static final String NAME = "ts_defaultCardProcessActionsManager";

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected SecurityTools securityTools;

    @Override
    public List<String> getVisibleActions(T card, Collection<AssignmentInfo> assignmentInfos) {
        // The five standard actions always come first, and assignment-specific action names follow
        // in the collection's order.
        List<String> visibleActions = new ArrayList<>();
        visibleActions.add("SAVE_ACTION");
        visibleActions.add("SAVE_AND_CLOSE_ACTION");
        visibleActions.add("START_PROCESS_ACTION");
        visibleActions.add("CANCEL_PROCESS_ACTION");
        visibleActions.add("REASSIGN_ACTION");
        AssignmentInfo additionalActionsAssignmentInfo = getAdditionalActionsAssignmentInfo(card);
        // The extra info is added only when it is non-null and no entry has the same name and
        // assignment id. This keeps repeated calls from doubling its actions.
        if (!alreadyHasAssignmentInfo(additionalActionsAssignmentInfo, assignmentInfos) && additionalActionsAssignmentInfo != null) {
            // This changes the caller's collection, so the collection must be modifiable whenever
            // an extra info is returned. The caller will then see the added entry.
            assignmentInfos.add(additionalActionsAssignmentInfo);
        }
        visibleActions.addAll(getAssignmentInfoActions(assignmentInfos));
        return visibleActions;
    }

    /**
     * A null or empty collection yields an empty list. Duplicate action names from different infos
     * are kept.
     */
    protected List<String> getAssignmentInfoActions(Collection<AssignmentInfo> assignmentInfos) {
        List<String> actions = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(assignmentInfos)) {
            for (AssignmentInfo aInfo : assignmentInfos) {
                actions.addAll(aInfo.getActions());
            }
        }
        return actions;
    }

    /**
     * The base rules offer no extra assignment. Subclasses return one to have its actions merged
     * by getVisibleActions.
     */
    @Override
    public AssignmentInfo getAdditionalActionsAssignmentInfo(T task) {
        return null;
    }

    @Override
    public boolean isStartProcessEnabled(T card) {
        return true;
    }

    @Override
    public boolean isProcCodeExcluded(T card, String procCode) {
        // The match is exact and case-sensitive against the list for this card.
        return getExcludedProcessCodes(card).contains(procCode);
    }

    /**
     * A new mutable list is built on every call, so overriding subclasses can add to it without
     * touching what other calls see.
     */
    public List<String> getExcludedProcessCodes(T card) {
        return Lists.newArrayList(
                "EdmReceiving",
                "EdmPackageReceiving"
        );
    }

    protected boolean alreadyHasAssignmentInfo(AssignmentInfo assignmentInfo, Collection<AssignmentInfo> assignmentInfos) {
        // A null candidate or an empty collection counts as not present, and getVisibleActions
        // relies on that.
        if (CollectionUtils.isEmpty(assignmentInfos) || assignmentInfo == null)
            return false;
        for (AssignmentInfo info : assignmentInfos) {
            // Both name and assignment id must match. The same name with another id is treated as
            // a different assignment.
            if (info.getName().equals(assignmentInfo.getName()) && info.getAssignmentId().equals(assignmentInfo.getAssignmentId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCancelProcessEnabled(T card) {
        // A null jBPM process id means no process is running, so there is nothing to cancel
        // whatever the user's rights.
        return card.getJbpmProcessId() != null
                && (userSessionTools.isCurrentUserAdministrator()
                    || userSessionTools.isCurrentUserCardCreatorOrInitiator(card));
    }

    @Override
    public boolean isCancelProcessEnabled(T card, User user) {
        // This checks the given user rather than the session user. The user must be active in the
        // "Administrators" role or be the card's creator or initiator.
        return card.getJbpmProcessId() != null
                && (securityTools.isUserInRoleAndActive(user, "Administrators")
                    || isUserCardCreatorOrInitiator(card, user));
    }

    @Override
    public boolean isRestartForbidden(Card card, TsProc proc) {
        // A null or false forbid flag on the process allows restart without looking at the card at
        // all.
        if (!Boolean.TRUE.equals(proc.getForbidProcessRestart())) {
            return false;
        }

        TsCardProc cardProc = getCardProc(card, proc);
        // All three must hold. For example, with startCount 1 and restartForbidden true it returns
        // true. With startCount 0 the process has never started, so it returns false even if the
        // flag is set.
        return cardProc != null && cardProc.getStartCount() > 0 && Boolean.TRUE.equals(cardProc.getRestartForbidden());
    }

    protected TsCardProc getCardProc(Card card, TsProc proc) {
        if (card.getProcs() == null) {
            return null;
        }

        for (CardProc cardProc : card.getProcs()) {
            // The first card proc linked to the given process is returned, and it is cast on the
            // assumption that card procs are TsCardProc.
            if (cardProc.getProc().equals(proc)) {
                return (TsCardProc) cardProc;
            }
        }

        return null;
    }

    protected boolean isUserCardCreatorOrInitiator(Card card, User user) {
        return isUserCardCreator(card, user) || isUserCardInitiator(card, user);
    }

    protected boolean isUserCardCreator(Card card, User user) {
        // Compares against the substituted creator, not any other creator field.
        return user.equals(card.getSubstitutedCreator());
    }

    protected boolean isUserCardInitiator(Card card, User user) {
        Proc proc = card.getProc();
        if (proc != null && card.getRoles() != null) {
            for (CardRole cardRole : card.getRoles()) {
                // A role counts only if it belongs to the card's current process, is held by this
                // user and has code "10-Initiator" or "Initiator". If the card has no current
                // process, or its roles are null, the result is false.
                if (proc.equals(cardRole.getProcRole().getProc())
                        && user.equals(cardRole.getUser())
                        && ("10-Initiator".equals(cardRole.getCode())
                        || "Initiator".equals(cardRole.getCode())))
                    return true;
            }
        }
        return false;
    }
}
