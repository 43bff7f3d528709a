/*
 * Narrows basic reassignment so that a card role whose matched assignment in the current process
 * iteration is finished can no longer be reassigned or removed. Reassignment is also blocked while
 * the card is in the "Improvement" state. A map from each card role to its assignment is built
 * once per instance. Building it loads the last iteration's assignments, groups roles and
 * assignments by user, and pairs them by state name when a user holds several roles. The
 * permission checks then read that map and the list of unfinished roles derived from it.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestrictedByPassedStagesReassignmentStrategy<T extends Card> extends BasicReassignmentStrategy<T> {

    public static final String NAME = "ts_restrictedByPassedStagesReassignmentStrategy";

    public RestrictedByPassedStagesReassignmentStrategy(T card) {
        super(card);
    }

    @Override
    protected void initCardRolesForReassignment() {
        // The flag is set after the block in every case, so once it is set, later calls reuse the
        // existing map and do not see new roles or assignments.
        if (!cardRolesInitializationDone) {
            cardRoleAssignmentMap = buildCardRoleAssignmentMap();

            currentStateUnfinishedCardRoles = FluentIterable.from(cardRoleAssignmentMap.keySet())
                    .filter(cardRole -> {
                        Assignment assignment = cardRoleAssignmentMap.get(cardRole);
                        // A role counts as unfinished only when it has an assignment with no
                        // finish time. Roles mapped to null are left out.
                        return assignment != null && assignment.getFinished() == null;
                    }).toList();
        }
        cardRolesInitializationDone = true;
    }

    @Override
    protected Map<CardRole, Assignment> buildCardRoleAssignmentMap() {
        Map<CardRole, Assignment> cardRoleAssignmentMap = Maps.newHashMap();

        // Guava's Multimaps.index rejects null keys, so every card role of the current process
        // must have a user.
        Multimap<User, CardRole> userCardRoleMultiMap = Multimaps.index(getCurrentProcessCardRoles(), CardRole::getUser);
        Collection<Assignment> assignments = getLastProcessIterationAssignments();

        for (Map.Entry<User, Collection<CardRole>> entry : userCardRoleMultiMap.asMap().entrySet()) {
            Collection<Assignment> userAssignments = getUserAssignments(entry.getKey(), assignments);

            // A single role gets the user's first assignment in the descending order, or null when
            // the user has none in this iteration.
            if (entry.getValue().size() == 1) {
                Assignment assignment = Iterables.getFirst(sortAssignmentsDesc(userAssignments), null);
                cardRoleAssignmentMap.put(entry.getValue().iterator().next(), assignment);
            } else {
                Multimap<String, Assignment> assignmentsByStateMap =
                        Multimaps.index(userAssignments, Assignment::getName);
                // When a user holds several roles, assignments are split by their name, which is
                // the state. Each state's assignments are then matched against the user's roles
                // for that state.
                for (String state : assignmentsByStateMap.keys()) {
                    fillCardRoleAssignmentsMap(cardRoleAssignmentMap,
                            assignmentsByStateMap.get(state),
                            getCardRolesByState(entry.getValue(), state));
                }
                // Roles left unmatched are stored with an explicit null, so every current role is
                // a key of the map.
                for (CardRole cardRole : entry.getValue()) {
                    if (!cardRoleAssignmentMap.containsKey(cardRole)) {
                        cardRoleAssignmentMap.put(cardRole, null);
                    }
                }
            }
        }

        return cardRoleAssignmentMap;
    }

    protected Collection<Assignment> getUserAssignments(final User user, Collection<Assignment> assignments) {
        // Only assignments whose user equals the given user are kept; assignments with no user are
        // dropped.
        return Lists.newArrayList(
                (assignments.stream()
                        .filter(input -> input.getUser() != null && input.getUser().equals(user))
                        .collect(Collectors.toList()))
        );
    }

    @Override
    protected boolean isReassignByCurrentUserEnabled() {
        // Reassignment is refused while the card is in the "Improvement" state, whatever the role
        // checks in the parent say.
        return super.isReassignByCurrentUserEnabled()
                &&
                !WfUtils.isCardInState(card, "Improvement");
    }

    @Override
    protected boolean isGlobalReassignByCurrentUserEnabled() {
        // Global reassign requires the current user to hold one of the possible initiator roles,
        // and the card must not be in "Improvement".
        return isCurrentUserInAnyProcessRole(getPossibleInitiatorRoleCodes())
                &&
                !WfUtils.isCardInState(card, "Improvement");
    }

    @Override
    protected boolean addCardRoleEnabled(CardRole cardRole) {
        // Adding roles is refused for a Doc whose kind disables adding process actors. Such a Doc
        // must have a doc kind.
        return super.addCardRoleEnabled(cardRole) &&
                !(card instanceof Doc && ((Doc) card).getDocKind().getDisableAddProcessActors());
    }

    @Override
    protected boolean changeCardRoleUserEnabled(CardRole cardRole) {
        // Changing a role's user is refused once that role's matched assignment is finished.
        return super.changeCardRoleUserEnabled(cardRole) &&
                !isCardRoleFinishedAssignment(cardRole);
    }

    @Override
    public boolean isRoleReassignEnabled(CardRole cardRole) {
        if (isRoleRestrictedToEditAndRemove(cardRole))
            return false;

        // The detailed check applies only to a role that has a user, is not one of the current
        // user's own roles, and is viewed by a non-administrator. In every other unrestricted case
        // reassignment is allowed.
        if (cardRole.getUser() != null
                && !getCurrentUserCardRoles().contains(cardRole)
                && !userSessionTools.isCurrentUserAdministrator()) {
            // XOR: in global mode only roles the user does not hold pass, and outside global mode
            // only roles the user holds pass. For example, global true with the user in the role
            // gives false, and global false with the user in the role gives true.
            boolean userCanReassignCardRole = reassignmentInfo.isGlobalReassign() ^ isCurrentUserInCardRole(cardRole);
            if (!reassignmentInfo.isGlobalReassign() &&
                    getRoleCodesForCardState(WfUtils.trimState(card)).contains(cardRole.getCode())) {
                // Outside global mode, a role of the current state must also sit at the current
                // sort order unless its order is null. For example, a current order of 2 and a
                // role order of 3 gives false.
                userCanReassignCardRole &=
                        cardRole.getSortOrder() == null ||
                        cardRole.getSortOrder() == getCurrentSortOrderByCardRoleCode(cardRole.getCode());
            }
            return userCanReassignCardRole && !isCardRoleFinishedAssignment(cardRole);
        }

        return true;
    }

    @Override
    public boolean isCardRoleRemoveEnabled(CardRole cardRole, Collection<CardRole> cardRoles) {
        if (isRoleRestrictedToEditAndRemove(cardRole))
            return false;

        // Initiator roles can never be removed, even by an administrator. An administrator may
        // remove any other unrestricted role.
        if (getPossibleInitiatorRoleCodes().contains(cardRole.getCode()))
            return false;

        if (userSessionTools.isCurrentUserAdministrator())
            return true;

        // Everyone else needs global reassign mode, must not hold the role, and the role's
        // assignment must not be finished.
        return isGlobalReassignEnabled() && !isCurrentUserInCardRole(cardRole)
                && !isCardRoleFinishedAssignment(cardRole);
    }

    protected boolean isCardRoleFinishedAssignment(CardRole cardRole) {
        // The map is built lazily here, so this check works even if nothing has initialized it
        // yet.
        initCardRolesForReassignment();

        Assignment assignment = cardRoleAssignmentMap.get(cardRole);
        return assignment != null && assignment.getFinished() != null;
    }

    public Collection<Assignment> getLastProcessIterationAssignments() {
        LoadContext<Assignment> ctx = new LoadContext<>(Assignment.class);
        ctx.setView("resolutions");
        // Loads this card's assignments for its process, keeping a null outcome but dropping the
        // excluded outcomes. Each kept assignment is either unfinished or finished no earlier than
        // the latest finish of an assignment named by a restart state. When no restart assignment
        // has finished, the max is null and the comparison fails, so only unfinished assignments
        // are returned.
        ctx.setQueryString("select a from wf$Assignment a where a.card.id = :cardId and a.proc.code = :procCode " +
                "and (a.outcome is null " +
                "       or a.outcome not in :exclOutcomes) " +
                "and (a.finished is null " +
                "   or a.finished >= (select max(a1.finished) from wf$Assignment a1 " +
                "       where a1.card.id = :cardId " +
                "       and a1.proc.code = :procCode " +
                "       and a1.name in :procRestartedStates))")
                .setParameter("cardId", card)
                .setParameter("procCode", card.getProc().getCode())
                .setParameter("exclOutcomes", getExcludedAssignmentOutcomes())
                .setParameter("procRestartedStates", getProcessNewIterationStates());

        return AppBeans.get(DataService.class).loadList(ctx);
    }

    protected List<Assignment> sortAssignmentsDesc(Collection<Assignment> assignments) {
        // sortedCopy returns a new list and leaves the input collection unchanged.
        return getAssignmentsOrderingDesc().sortedCopy(assignments);
    }

    protected Ordering<Assignment> getAssignmentsOrderingDesc() {
        // Unfinished assignments come first, with the newest creation time first among them.
        // Finished ones follow, latest finish first. For example, unfinished ones created at t1 <
        // t2 and a finished one give t2, then t1, then the finished one.
        return new Ordering<Assignment>() {
            @Override
            public int compare(Assignment left, Assignment right) {
                if (right.getFinished() == null) {
                    if (left.getFinished() == null) {
                        return right.getCreateTs().compareTo(left.getCreateTs());
                    } else {
                        return 1;
                    }
                } else if (left.getFinished() == null) {
                    return -1;
                } else {
                    return right.getFinished().compareTo(left.getFinished());
                }
            }
        };
    }

    protected Collection<String> getExcludedAssignmentOutcomes() {
        // Assignments with these outcomes are ignored when loading the current iteration.
        return Lists.newArrayList("REASSIGN_ACTION", "ParticipantsChanged", "Saved");
    }

    protected Collection<String> getProcessNewIterationStates() {
        // Assignments named by these states mark the start of a new process iteration in the load
        // query.
        return Lists.newArrayList("Started", "Improvement");
    }
}
