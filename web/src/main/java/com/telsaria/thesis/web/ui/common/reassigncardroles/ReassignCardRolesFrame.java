/*
 * Adapts the card-roles frame so participants of a running workflow card can be reassigned. It
 * works in two modes taken from DocReassignInfo: global reassignment, or reassignment limited to
 * the current user's own role in the current state. procChanged prepares the shared state: the
 * role codes of the current activity, the assignments delegate, the current user's unfinished role
 * and the set of roles added in this frame. The editability and remove overrides combine the base
 * checks with these rules. getRolesToReassign and validateCardRolesForReassign are then used when
 * the changes are committed. reassignmentInfo must be set before any of this runs, because every
 * rule dereferences it without a null check.
 */
package com.telsaria.thesis.web.ui.common.reassigncardroles;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDsListenerAdapter;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.global.DocReassignInfo;
import com.telsaria.thesis.web.app.cardroles.CardRoleAssignmentsDelegate;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class ReassignCardRolesFrame extends TsCardRolesFrame {

    @Inject
    protected ProcessInfoService processInfoService;

    protected DocReassignInfo reassignmentInfo;
    protected WfService wfService = AppBeans.get("workflow_WfService");
    protected ActivitiesGraph activitiesGraph;
    /**
     * Holds the codes of the roles attached to the activity named by the card's trimmed state.
     * loadActivitiesGraph replaces it on each proc change.
     */
    protected Collection<String> currentStateCardRoleCodes = Lists.newArrayList();

    /**
     * Roles added through this frame. They bypass the usual reassignment and remove restrictions.
     * Entries are never taken out when such a role is removed again.
     */
    protected Collection<CardRole> createdCardRoles = Sets.newHashSet();
    protected CardRole currentUserCardRole;
    protected CardRoleAssignmentsDelegate delegate;

    @Override
    public void procChanged(Proc proc, Card card) {
        // The graph is read from this.card's proc, not from the proc argument. It is loaded first,
        // so currentStateCardRoleCodes is current before the base class processes the change.
        loadActivitiesGraph(this.card.getProc());
        super.procChanged(proc, card);
        // A delegate supplied through setDelegate, or built on an earlier call, is kept. Otherwise
        // one is built once from the card and the role items at this moment.
        if (delegate == null) {
            delegate = AppBeans.getPrototype("ts_cardRoleAssignmentsDelegate", this.card, tmpCardRolesDs.getItems());
            delegate.init();
        }

        // Stays null when the current user holds no unfinished role in the current state. In that
        // case createCardRole copies no duration, and only the other rules in
        // isRoleReassignEnabled apply.
        currentUserCardRole = Iterables.tryFind(delegate.getCurrentStateUnfinishedCardRoles(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return isCurrentUserInCardRole(input);
            }
        }).orNull();

        // Only ADD events are recorded, so createdCardRoles accumulates every role added through
        // the datasource.
        tmpCardRolesDs.addListener(new CollectionDsListenerAdapter<CardRole>(){
            @Override
            public void collectionChanged(CollectionDatasource ds, Operation operation, List<CardRole> items) {
                if (Operation.ADD.equals(operation)) {
                    createdCardRoles.addAll(items);
                }
            }
        });
    }

    @Override
    protected boolean isRemoveActionEnabled(Set<TsCardRole> selectedCardRoles) {
        // Removal is allowed only if each selected role was created here, or, in global mode,
        // belongs to someone other than the current user and has no finished assignment. A single
        // role failing this disables the action for the whole selection.
        return super.isRemoveActionEnabled(selectedCardRoles)
                && !Iterables.any(selectedCardRoles, new Predicate<TsCardRole>() {
                    @Override
                    public boolean apply(TsCardRole input) {
                        boolean removeEnabled = (reassignmentInfo.isGlobalReassign() && !isCurrentUserInCardRole(input) && !isCardRoleFinishedAssignment(input))
                                || createdCardRoles.contains(input);
                        return !removeEnabled;
                    }
                });

    }

    protected boolean isRoleReassignEnabled(TsCardRole cardRole) {

        // An empty role, a role created here, or the current user's own active role can always be
        // reassigned, whatever the mode.
        if (cardRole.getUser() == null || createdCardRoles.contains(cardRole) || cardRole.equals(currentUserCardRole)) {
            return true;
        }

        // XOR flips the rule by mode. In global mode only other users' roles qualify (true ^
        // false), and the user's own role is excluded (true ^ true = false). In own-role mode only
        // roles the current user holds qualify.
        boolean userCanReassignCardRole = reassignmentInfo.isGlobalReassign() ^ isCurrentUserInCardRole(cardRole);

        // In own-role mode, a current-state role must also sit at the delegate's current sort
        // order, or have none. For example, with current order 2, a role at order 3 is refused.
        if (!reassignmentInfo.isGlobalReassign() && currentStateCardRoleCodes.contains(cardRole.getCode())) {
            userCanReassignCardRole &= (cardRole.getSortOrder() == null || cardRole.getSortOrder().intValue() == delegate.getCurrentSortOrder());
        }

        return userCanReassignCardRole && !isCardRoleFinishedAssignment(cardRole);
    }

    protected boolean isCurrentUserInCardRole(CardRole cardRole) {
        // Compares against the substituted user when substitution is active, and also requires the
        // role code to be the one being reassigned.
        return userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(cardRole.getUser()) &&
                cardRole.getCode().equals(reassignmentInfo.getRole());
    }

    protected boolean isUserCanChangeCardRoleFields(TsCardRole cardRole) {
        // The other fields open only in global mode, and never for roles still unfinished in the
        // current state.
        return (reassignmentInfo.isGlobalReassign()
                && !Lists.newArrayList(delegate.getCurrentStateUnfinishedCardRoles()).contains(cardRole)
                && isRoleReassignEnabled(cardRole));
    }

    protected boolean isCardRoleFinishedAssignment(TsCardRole cardRole) {
        User user = cardRole == null ? null : cardRole.getUser();
        // A role without a user never counts as finished, so it is not locked by assignment state.
        if (user == null) {
            return false;
        }

        return delegate.isCardRoleFinishedAssignment(cardRole);
    }

    @Override
    protected boolean isNeedRole(ProcRole pr) {
        // In own-role mode, only process roles of the current activity are offered.
        return super.isNeedRole(pr) && (reassignmentInfo.isGlobalReassign() || currentStateCardRoleCodes.contains(pr.getCode()));
    }

    @Override
    protected void assignNextSortOrder(CardRole cr) {
        // In own-role mode, a new role gets the current sort order so that it joins the step
        // already in progress.
        if (reassignmentInfo.isGlobalReassign()) {
            super.assignNextSortOrder(cr);
        } else {
            cr.setSortOrder(delegate.getCurrentSortOrder());
        }
    }

    @Override
    protected CardRole createCardRole(ProcRole procRole, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        CardRole cardRole = super.createCardRole(procRole, user, notifyByEmail, notifyByCardInfo);
        // A replacement created in own-role mode inherits the deadline settings of the role it
        // stands in for.
        if (!reassignmentInfo.isGlobalReassign() && currentUserCardRole != null) {
            cardRole.setDuration(currentUserCardRole.getDuration());
            cardRole.setTimeUnit(currentUserCardRole.getTimeUnit());
        }
        return cardRole;
    }

    @Override
    protected int getMinSortOrderInCardRoles(List<CardRole> roles) {
        // In global mode the minimum is one past the current step, for example 3 when the current
        // order is 2, so the current step's order is not reused.
        if (reassignmentInfo.isGlobalReassign()) {
            return delegate.getCurrentSortOrder() + 1;
        } else {
            return super.getMinSortOrderInCardRoles(roles);
        }
    }

    /**
     * Gathers the current-state roles that need their assignments redone. These are new roles at
     * the current sort order, plus kept roles that either have an unfinished assignment or have no
     * assignment but changed against the pre-commit card at the current order.
     */
    public Set<CardRole> getRolesToReassign(Card cardBeforeCommit) {
        Set<CardRole> rolesToReassign = Sets.newHashSet();

        final List<CardRole> oldCardRoles = cardBeforeCommit.getRoles();
        final Collection<CardRole> rolesToDelete = tmpCardRolesDs.getItemsToDelete();

        Iterables.addAll(rolesToReassign, Iterables.filter(tmpCardRolesDs.getItemsToCreate(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return currentStateCardRoleCodes.contains(input.getCode()) && input.getSortOrder().intValue() == delegate.getCurrentSortOrder();
            }
        }));

        for (CardRole cr : tmpCardRolesDs.getItems()) {
            Assignment assignment = delegate.getCardRoleAssignmentMap().get(cr);

            if ( currentStateCardRoleCodes.contains(cr.getCode())
                    && (
                        (
                            (assignment != null && assignment.getFinished() == null)
                            || (assignment == null && isCardRoleChanged(cr, oldCardRoles) && Objects.equal(cr.getSortOrder(), delegate.getCurrentSortOrder()))
                        )
                        && !rolesToDelete.contains(cr)
                    )
               ) {
                rolesToReassign.add(cr);
            }
        }

        // When nothing else qualifies but roles were deleted, copies of the deleted roles with the
        // user cleared are returned, so the removal can still be acted on.
        if (rolesToReassign.isEmpty() && !rolesToDelete.isEmpty()) {
            for (CardRole cardRole : rolesToDelete) {
                rolesToReassign.add(cloneRemovedCardRole(cardRole));
            }
        }

        return rolesToReassign;
    }

    public boolean validateCardRolesForReassign() {

        final Collection<CardRole> rolesToDelete = tmpCardRolesDs.getItemsToDelete();
        // Roles marked for deletion and the process initiator's role do not count as participants.
        boolean participantsListIsEmpty = !Iterables.any(tmpCardRolesDs.getItems(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return !rolesToDelete.contains(input) && !delegate.getProcessInitiatorRoleCode().equals(input.getCode());
            }
        });
        if (participantsListIsEmpty) {
            showNotification(getMessage("ReassignCardRolesFrame.cardRolesIsEmptyMsg"), NotificationType.WARNING);
            return false;
        } else {
            // At least one role of the current activity must survive the deletions, otherwise the
            // process would have no one at its current state.
            boolean isCurrentStageCardRoleRemains = Iterables.any(tmpCardRolesDs.getItems(), new Predicate<CardRole>() {
                @Override
                public boolean apply(CardRole input) {
                    return currentStateCardRoleCodes.contains(input.getCode()) && !rolesToDelete.contains(input);
                }
            });

            if (!isCurrentStageCardRoleRemains) {
                showNotification(getMessage("ReassignCardRolesFrame.noCurrentStageCardRolesRemainsMsg"), NotificationType.WARNING);
                return false;
            }
        }
        return true;
    }

    protected boolean isCardRoleChanged(CardRole cardRole, Collection<CardRole> oldRoles) {
        final CardRole cardRoleFinal = cardRole;
        // Roles are matched by id to their pre-commit counterpart, and a role with no counterpart
        // counts as changed.
        CardRole oldCardRole = Iterables.tryFind(oldRoles, new Predicate<CardRole>(){
            @Override
            public boolean apply(CardRole input) {

                return cardRoleFinal.getId().equals(input.getId());
            }
        }).orNull();

        if (oldCardRole == null) return true;

        // Objects.equal keeps null sort orders and null users comparable: two nulls count as
        // equal.
        return !Objects.equal(cardRole.getSortOrder(), oldCardRole.getSortOrder()) || !Objects.equal(cardRole.getUser(), oldCardRole.getUser());
    }

    protected CardRole cloneRemovedCardRole(CardRole cardRole) {
        // The copy keeps the removed role's code and settings but no user.
        CardRole cr = (CardRole)InstanceUtils.copy(cardRole);
        cr.setUser(null);
        return cr;
    }

    @Override
    protected com.telsaria.cuba.gui.components.Action createAddGroupAction(CardRole cardRole) {
        com.telsaria.cuba.gui.components.Action action = super.createAddGroupAction(cardRole);
        // The add-group action is shown only in global mode.
        action.setVisible(isAddUserGroupEnabled());
        return action;
    }

    @Override
    protected boolean isCardRoleUserExcludedFromUserGroupAction(TsCardRole cr, String roleCode) {
        // A role the user may not reassign is also kept out of group user actions.
        return super.isCardRoleUserExcludedFromUserGroupAction(cr, roleCode) || !isRoleReassignEnabled(cr);
    }

    protected boolean isAddUserGroupEnabled() {
        return reassignmentInfo.isGlobalReassign();
    }


    protected void loadActivitiesGraph(Proc proc) {
        activitiesGraph = processInfoService.getActivitiesGraph(proc);
        // The state name is trimmed with WfUtils before the lookup, so codes follow the card's
        // current activity.
        currentStateCardRoleCodes = activitiesGraph.getRolesByActivityName(WfUtils.trimState(card));
    }


    @Override
    protected boolean isBooleanFieldsEditable(TsCardRole cardRole) {
        if (!super.isBooleanFieldsEditable(cardRole)) return false;
        return isUserCanChangeCardRoleFields(cardRole);
    }

    @Override
    protected boolean isUserFieldEditable(TsCardRole cardRole) {
        if (!super.isUserFieldEditable(cardRole)) return false;
        return isRoleReassignEnabled(cardRole);
    }

    @Override
    protected boolean isSortOrderEditable(TsCardRole cardRole) {
        if (!super.isSortOrderEditable(cardRole)) return false;
        // The sort order can be edited only while the role has no assignment yet, in addition to
        // the general field rules.
        Assignment assignment = delegate.getCardRoleAssignmentMap().get(cardRole);
        return isUserCanChangeCardRoleFields(cardRole) && assignment == null;
    }

    @Override
    protected boolean isDurationEditable(CardRole cardRole) {
        if (!super.isDurationEditable(cardRole)) return false;
        return isUserCanChangeCardRoleFields((TsCardRole)cardRole);
    }

    @Override
    protected boolean isTimeUnitEditable(CardRole cardRole) {
        if (!super.isTimeUnitEditable(cardRole)) return false;
        return isUserCanChangeCardRoleFields((TsCardRole)cardRole);
    }

    /**
     * Sets the mode and the role being reassigned; this must happen before procChanged or any
     * editability check.
     */
    public void setReassignmentInfo(DocReassignInfo reassignmentInfo) {
        this.reassignmentInfo = reassignmentInfo;
    }

    /**
     * A delegate set here before procChanged is used instead of one built from the card.
     */
    public void setDelegate(CardRoleAssignmentsDelegate delegate) {
        this.delegate = delegate;
    }

    public CardRole getCurrentUserCardRole() {
        return currentUserCardRole;
    }
}
