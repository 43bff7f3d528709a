/*
 * Shows a card's roles for reassignment, letting each row be edited only as far as the injected
 * ReassignmentStrategy permits. When the process loads in procChanged, the frame records each
 * role's user and sets a flag, so roles the user adds after that are tracked as created and can
 * always be reassigned or removed. Every editability and visibility check first asks the parent
 * class, then narrows the answer using the strategy, including how a role's sort order compares
 * with the current state's sort order for its code. setReassignmentStrategy must be called before
 * these checks run, since they use the strategy without a null check.
 */
package com.telsaria.thesis.web.ui.common.reassigncardroles;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class ReassignmentCardRolesFrame extends TsCardRolesFrame {

    protected ReassignmentStrategy<Card> reassignmentStrategy;
    /**
     * Roles added through the datasource after procChanged; membership lets a row bypass the
     * strategy's reassign and remove limits.
     */
    protected Collection<CardRole> createdCardRoles = Sets.newHashSet();
    /**
     * User each role had when the process loaded, keyed by role; read by gerCardRoleWithInitUser.
     */
    protected Map<CardRole, User> reassignmentInitUsers = new HashMap<>();
    /**
     * Stays false during super.procChanged, so roles loaded there are not counted as created; only
     * later ADD events are.
     */
    protected boolean cardRolesDsInitialized = false;

    @Override
    public ScreenFragment init() {
        // The listener is registered only on the first init, so calling init again does not add a
        // second listener.
        if (!inited) {
            tmpCardRolesDs.addCollectionChangeListener(e -> {
                if (cardRolesDsInitialized && CollectionDatasource.Operation.ADD.equals(e.getOperation())) {
                    createdCardRoles.addAll(e.getItems());
                    for (CardRole cardRole : e.getItems()) {
                        LookupPickerField cardRoleField = actorFieldsMap.get(cardRole);
                        if (cardRoleField != null) {
                            // A newly added role needs its user field enabled at once, even where
                            // the strategy would lock an existing role of the same code.
                            updateUserFieldComponentEditable(cardRole, cardRoleField, true);
                        }
                    }
                }
            });
        }
        return super.init();
    }

    @Override
    public void procChanged(Proc proc, Card card) {
        super.procChanged(proc, card);
        cardRolesDsInitialized = true;
        // Snapshot taken after the parent has filled tmpCardRolesDs, so it holds the loaded users
        // before any edits.
        for (CardRole cardRole : tmpCardRolesDs.getItems()) {
            reassignmentInitUsers.put(cardRole, cardRole.getUser());
        }
    }

    @Override
    protected boolean isRemoveActionEnabled(Set<TsCardRole> selectedCardRoles) {
        // Removal is allowed only if the parent allows it and each selected role is either allowed
        // by the strategy, created in this frame, or not yet persisted; one failing role disables
        // the action.
        return super.isRemoveActionEnabled(selectedCardRoles) &&
                !selectedCardRoles.stream().anyMatch(input -> {
                    boolean removeEnabled = reassignmentStrategy.isCardRoleRemoveEnabled(input, tmpCardRolesDs.getItems()) ||
                            createdCardRoles.contains(input) || PersistenceHelper.isNew(input);
                    return !removeEnabled;
                });
    }

    protected boolean isRoleReassignEnabled(TsCardRole cardRole) {
        return createdCardRoles.contains(cardRole) ||
                reassignmentStrategy.isRoleReassignEnabled(gerCardRoleWithInitUser(cardRole));
    }

    /**
     * If the role's user was changed since loading, builds a copy holding the original user, so
     * the strategy judges against the loaded assignee and not the edited one. Otherwise it returns
     * the same instance.
     */
    protected TsCardRole gerCardRoleWithInitUser(TsCardRole cardRole) {
        User initUser = reassignmentInitUsers.get(cardRole);
        if (initUser != null && !initUser.equals(cardRole.getUser())) {
            TsCardRole role = metadata.create(TsCardRole.class);
            role.setCard(cardRole.getCard());
            // The copy keeps the id, card and inner sort order, so it stands for the same role
            // apart from its user.
            role.setId(cardRole.getId());
            role.setInnerSortOrder(cardRole.getInnerSortOrder());
            role.copyFrom(cardRole);
            role.setUser(initUser);
            return role;
        }
        return cardRole;
    }

    @Override
    protected boolean isNeedRole(ProcRole pr) {
        // With global reassign off, only process roles whose code belongs to the current state are
        // shown.
        return super.isNeedRole(pr) &&
                (reassignmentStrategy.isGlobalReassignEnabled() || reassignmentStrategy.getCurrentStateAllCardRoleCodes().contains(pr.getCode()));
    }

    @Override
    protected void assignNextSortOrder(CardRole cr) {
        // Example: if the current-state sort order is 2, a parent-assigned order of 1 is raised to
        // 2 and 3 stays 3 under global reassign. Without global reassign the order is always 2.
        int currentSortOrder = reassignmentStrategy.getCurrentSortOrderByCardRoleCode(cr.getCode());
        if (reassignmentStrategy.isGlobalReassignEnabled()) {
            super.assignNextSortOrder(cr);
            Integer sortOrder = cr.getSortOrder();
            if (sortOrder != null && sortOrder < currentSortOrder) {
                cr.setSortOrder(currentSortOrder);
            }
        } else {
            cr.setSortOrder(currentSortOrder);
        }
    }

    @Override
    public CardRole createCardRole(ProcRole procRole, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        CardRole cardRole = super.createCardRole(procRole, user, notifyByEmail, notifyByCardInfo);
        assignCurrentStateDurationToCardRole(cardRole, cardRole.getSortOrder());
        return cardRole;
    }

    /**
     * Copies duration and time unit from the first unfinished current-state role, but only when
     * its code matches and the new order is null or equals the current order for that code.
     */
    protected void assignCurrentStateDurationToCardRole(CardRole cardRole, Integer newSortOrder) {
        List<CardRole> currentStateRoles = reassignmentStrategy.getCurrentStateUnfinishedCardRoles();
        if (CollectionUtils.isNotEmpty(currentStateRoles) &&
                (newSortOrder == null || newSortOrder == reassignmentStrategy.getCurrentSortOrderByCardRoleCode(cardRole.getCode()))) {
            CardRole currentStateRole = Iterables.getFirst(currentStateRoles, null);
            if (currentStateRole != null && cardRole.getCode() != null && cardRole.getCode().equals(currentStateRole.getCode())) {
                cardRole.setDuration(currentStateRole.getDuration());
                cardRole.setTimeUnit(currentStateRole.getTimeUnit());
            }
        }
    }

    @Override
    protected void assignDurationAndTimeUnit(CardRole cardRole) {
        super.assignDurationAndTimeUnit(cardRole);
        assignCurrentStateDurationToCardRole(cardRole, cardRole.getSortOrder());
    }

    @Override
    protected int getMinSortOrderInCardRoles(List<CardRole> roles) {
        // Example: if the first role's current sort order is 2, the minimum becomes 3, so added
        // rows land after the current stage.
        if (reassignmentStrategy.isGlobalReassignEnabled() && !CollectionUtils.isEmpty(roles)) {
            CardRole first = Iterables.getFirst(roles, null);
            if (first != null) {
                return reassignmentStrategy.getCurrentSortOrderByCardRoleCode(first.getCode()) + 1;
            }
        }
        return super.getMinSortOrderInCardRoles(roles);
    }

    public SetMultimap<String, CardRole> getReassignmentCardRolesMap(Card cardBeforeCommit) {
        // Splits the frame's own card state, not cardBeforeCommit, on commas and drops empty
        // pieces, so "a,,b" yields a and b.
        List<String> states = Splitter.on(",").omitEmptyStrings().splitToList(card.getState());
        // A HashMultimap stores a role only once under a given state, and states with no roles get
        // no key.
        HashMultimap multimap = HashMultimap.create();
        for (String state : states) {
            Set<CardRole> cardRoles = reassignmentStrategy.collectRolesForReassignment(cardBeforeCommit, state, tmpCardRolesDs);
            if (CollectionUtils.isNotEmpty(cardRoles)) {
                multimap.putAll(state, cardRoles);
            }
        }
        return multimap;
    }

    @Override
    protected Action createAddGroupAction(CardRole cardRole) {
        Action action = super.createAddGroupAction(cardRole);
        action.setVisible(isAddUserGroupEnabled(cardRole));
        return action;
    }

    @Override
    protected boolean isCardRoleUserExcludedFromUserGroupAction(TsCardRole cr, String roleCode) {
        if (super.isCardRoleUserExcludedFromUserGroupAction(cr, roleCode)) {
            return true;
        }
        // A user is excluded when the code matches, belongs to the current state, and the strategy
        // forbids reassigning that role.
        return roleCode.equals(cr.getCode()) && reassignmentStrategy.getCurrentStateAllCardRoleCodes().contains(cr.getCode()) && !isRoleReassignEnabled(cr);
    }

    protected boolean isAddUserGroupEnabled(CardRole cardRole) {
        return reassignmentStrategy.isGlobalReassignEnabled();
    }

    protected boolean isUserCanChangeCardRoleFields(TsCardRole cardRole) {
        return reassignmentStrategy.isGlobalReassignEnabled() &&
                isRoleReassignEnabled(cardRole);
    }

    /**
     * Locks only the row of the active stage: a current-state code whose sort order equals the
     * current order for that code. A row with no sort order stays editable.
     */
    protected boolean isCardRoleNotificationAndDurationFieldsEditable(TsCardRole cardRole) {
        return !reassignmentStrategy.getCurrentStateAllCardRoleCodes().contains(cardRole.getCode()) ||
                cardRole.getSortOrder() == null ||
                reassignmentStrategy.getCurrentSortOrderByCardRoleCode(cardRole.getCode()) != cardRole.getSortOrder();
    }

    @Override
    protected boolean isBooleanFieldsEditable(TsCardRole cardRole) {
        if (!super.isBooleanFieldsEditable(cardRole)) {
            return false;
        }
        return isUserCanChangeCardRoleFields(cardRole) &&
                isCardRoleNotificationAndDurationFieldsEditable(cardRole);
    }

    @Override
    protected boolean isUserFieldEditable(TsCardRole cardRole) {
        if (!super.isUserFieldEditable(cardRole)) {
            return false;
        }
        return isRoleReassignEnabled(cardRole);
    }

    @Override
    protected boolean isSortOrderEditable(TsCardRole cardRole) {
        if (!super.isSortOrderEditable(cardRole)) {
            return false;
        }
        // Unfinished roles of the current state cannot be reordered, even when reassign is
        // allowed.
        return isUserCanChangeCardRoleFields(cardRole) &&
                !reassignmentStrategy.getCurrentStateUnfinishedCardRoles().contains(cardRole);
    }

    @Override
    protected boolean isDurationEditable(CardRole cardRole) {
        if (!super.isDurationEditable(cardRole)) {
            return false;
        }
        // Casts to TsCardRole; any other CardRole subtype would throw ClassCastException here.
        return isUserCanChangeCardRoleFields((TsCardRole) cardRole) &&
                isCardRoleNotificationAndDurationFieldsEditable((TsCardRole) cardRole);
    }

    @Override
    protected boolean isTimeUnitEditable(CardRole cardRole) {
        if (!super.isTimeUnitEditable(cardRole)) {
            return false;
        }
        return isUserCanChangeCardRoleFields((TsCardRole) cardRole) &&
                isCardRoleNotificationAndDurationFieldsEditable((TsCardRole) cardRole);
    }

    @Override
    protected boolean isAddRowButtonVisible(TsCardRole cardRole) {
        int currentSortOrder = reassignmentStrategy.getCurrentSortOrderByCardRoleCode(cardRole.getCode());
        boolean cardRoleRelatesToTheCurrentState = reassignmentStrategy.getCurrentStateAllCardRoleCodes().contains(cardRole.getCode());
        // Example with current order 2 under global reassign: rows at 2 or 3 can add rows, and a
        // row at 1 can do so only if its code is not in the current state. Without global
        // reassign, only a current-state row at exactly 2 qualifies.
        boolean addRowForGlobalReassignEnabled = reassignmentStrategy.isGlobalReassignEnabled()
                && (cardRole.getSortOrder() != null && cardRole.getSortOrder() >= currentSortOrder || !cardRoleRelatesToTheCurrentState);
        boolean addRowForCurrentStateParticipantEnabled = cardRoleRelatesToTheCurrentState && cardRole.getSortOrder() != null && cardRole.getSortOrder() == currentSortOrder;
        return super.isAddRowButtonVisible(cardRole) &&
                (addRowForGlobalReassignEnabled || addRowForCurrentStateParticipantEnabled);
    }

    public void setReassignmentStrategy(ReassignmentStrategy<Card> reassignmentStrategy) {
        this.reassignmentStrategy = reassignmentStrategy;
    }
}
