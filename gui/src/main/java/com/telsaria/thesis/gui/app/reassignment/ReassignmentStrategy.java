/*
 * Contract for per-process reassignment behaviour on a card of type T. It reports which role codes
 * apply to the initiator, to a given state and to the current state. It collects and validates
 * card roles for reassignment against a role datasource. It answers visibility and permission
 * questions about reassigning, removing roles and global reassign mode. It also exposes the
 * card-role-to-assignment map that those checks rely on.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.global.ThesisReassignInfo;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ReassignmentStrategy<T extends Card> {

    List<String> getPossibleInitiatorRoleCodes();

    List<String> getRoleCodesForCardState(String state);

    List<String> getCurrentStateAllCardRoleCodes();

    List<CardRole> getCurrentStateUnfinishedCardRoles();

    int getCurrentSortOrderByCardRoleCode(String cardRoleCode);

    Set<CardRole> collectRolesForReassignment(T card, String myParticipantState, CardRolesFrame.CardProcRolesDatasource datasource);

    /**
     * Signals through ValidationException when the roles in the datasource are not acceptable for
     * the given state.
     */
    void validateCardRolesForReassign(String state, CardRolesFrame.CardProcRolesDatasource datasource) throws ValidationException;

    ThesisReassignInfo getReassignInfo();

    List<CardRole> getCurrentUserCardRoles();

    List<String> getAllCurrentParallelCardStates();

    User getParticipantsChangesNotificationUser();

    boolean isReassignButtonVisibleForCurrentUser();

    boolean isGlobalReassignEnabled();

    boolean isRoleReassignEnabled(CardRole cardRole);

    boolean isCardRoleRemoveEnabled(CardRole cardRole, Collection<CardRole> cardRoles);

    String getReassignButtonCaption();

    Map<CardRole, Assignment> getCardRoleAssignmentMap();
}
