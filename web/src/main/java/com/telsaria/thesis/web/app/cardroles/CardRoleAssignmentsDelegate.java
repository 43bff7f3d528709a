/*
 * Pairs each of a card's roles that has a user with an assignment that user holds in the latest
 * iteration of the card's process. It then exposes the pairs whose assignment is unfinished and
 * the sort order of the current step. Set the collectors map first if needed, then call init,
 * which prunes roles, loads the activities graph, builds the map and derives the other views.
 * Until init runs, the map and the unfinished-role view are null and the sort order is 1.
 * Assignments come from a collector chosen by process code, and the standard collector is used
 * when none fits.
 */
package com.telsaria.thesis.web.app.cardroles;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Delegate for binding card roles and assignments
 *
 */
public class CardRoleAssignmentsDelegate {

    public static final String NAME = "ts_cardRoleAssignmentsDelegate";

    /**
     * Both services are looked up from the bean container when the instance is created.
     */
    protected ProcessInfoService processInfoService = (ProcessInfoService) AppBeans.get("thesis_ProcessInfoService");
    protected UserSessionSource userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");

    protected Card card;

    protected Collection<CardRole> roles;

    /**
     * A lazy filtered view over the map's keys that is re-evaluated on each iteration.
     */
    protected Iterable<CardRole> currentStateUnfinishedCardRoles;

    protected Map<CardRole, Assignment> cardRoleAssignmentMap;

    protected ActivitiesGraph activitiesGraph;

    // Map <process code, appropriate collector>
    protected Map<String, LastProcIterationAssignmentsCollector> collectorsMap;

    protected int currentSortOrder = 1;

    /**
     * Codes of roles that init drops. The list is static, so all instances share it.
     */
    protected static final Collection<String> EXCLUDED_CARD_ROLES = Lists.newArrayList();

    /**
     * checkNotNull throws NullPointerException and checkArgument throws IllegalArgumentException.
     * The collection is kept as given, not copied.
     */
    public CardRoleAssignmentsDelegate(Card card, Collection<CardRole> roles) {
        Preconditions.checkNotNull(card);
        Preconditions.checkArgument(card.getProc() != null, "Card must be in process");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(roles), "Roles is empty");

        this.roles = roles;
        this.card = card;
    }

    /**
     * removeIf edits the caller's roles collection, so it must be modifiable. Roles without a user
     * are dropped before buildCardRoleAssignmentMap indexes them by user, because Multimaps.index
     * rejects null keys.
     */
    public void init() {
        Iterables.removeIf(roles, new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return EXCLUDED_CARD_ROLES.contains(input.getCode()) || input.getUser() == null;
            }
        });

        this.activitiesGraph = processInfoService.getActivitiesGraph(card.getProc());

        cardRoleAssignmentMap = buildCardRoleAssignmentMap();

        currentStateUnfinishedCardRoles = Iterables.filter(cardRoleAssignmentMap.keySet(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                Assignment assignment = cardRoleAssignmentMap.get(input);
                return assignment != null &&  assignment.getFinished() == null;
            }
        });

        // This must run after the filtered view exists, because it reads the first role from that
        // view.
        currentSortOrder = initCurrentSortOrder();
    }

    /**
     * A user with one role gets that user's first assignment in any state. A user with several
     * roles has assignments matched per state name, as built in the loops below.
     */
    protected Map<CardRole, Assignment> buildCardRoleAssignmentMap() {

        Map<CardRole, Assignment> cardRoleAssignmentMap = Maps.newHashMap();

        Multimap<User, CardRole> userCardRoleMultiMap = Multimaps.index(roles, new Function<CardRole, User>() {
            @Override
            public User apply(CardRole input) {
                return input.getUser();
            }
        });

        Collection<Assignment> assignments = getLastProcessIterationAssignments();

        for (Map.Entry<User, Collection<CardRole>> entry : userCardRoleMultiMap.asMap().entrySet()) {

            Collection<Assignment> userAssignments = getUserAssignments(entry.getKey(), assignments);

            if (entry.getValue().size() == 1) {
                Assignment assignment = Iterables.getFirst(userAssignments, null);
                cardRoleAssignmentMap.put(entry.getValue().iterator().next(), assignment);
            } else {

                // An assignment's name is its state, which is the activity name looked up in the
                // activities graph.
                Multimap<String, Assignment> assignmentsByStateMap = Multimaps.index(userAssignments, new Function<Assignment, String>() {
                    @Override
                    public String apply(Assignment input) {
                        return input.getName();
                    }
                });
                for (String state : assignmentsByStateMap.keys()) {
                    Iterator<Assignment> assignmentIterator = sortAssignments(assignmentsByStateMap.get(state)).iterator();

                    Collection<CardRole> stateCardRoles = getCardRolesByState(entry.getValue(), state);

                    for (CardRole cardRole : sortCardRoles(stateCardRoles)) {
                        // Roles in ascending sort order take assignments in the sortAssignments
                        // order. For example, roles with sort orders 1 and 2, one finished
                        // assignment and one unfinished one, give role 1 the finished assignment
                        // and role 2 the unfinished one. A third role would get null.
                        Assignment assignment = assignmentIterator.hasNext() ? assignmentIterator.next() : null;
                        cardRoleAssignmentMap.put(cardRole, assignment);
                    }
                }
                // Roles that matched no state still become keys with a null value, so every
                // remaining role appears in the map.
                for (CardRole cardRole : entry.getValue()) {
                    if (!cardRoleAssignmentMap.containsKey(cardRole))
                        cardRoleAssignmentMap.put(cardRole, null);
                }
            }
        }

        return cardRoleAssignmentMap;
    }

    protected Collection<CardRole> getCardRolesByState(Collection<CardRole> roles, String state) {
        // Without role codes for the activity, no role can take that state's assignments.
        final List<String> roleCodes = activitiesGraph.getRolesByActivityName(state);
        if (CollectionUtils.isEmpty(roleCodes))
            return Collections.emptyList();

        return Lists.newArrayList(Iterables.filter(roles, new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return roleCodes.contains(input.getCode());
            }
        }));
    }

    /**
     * Without a collectors map, the standard collector loads the assignments.
     */
    protected Collection<Assignment> getLastProcessIterationAssignments() {
        if (collectorsMap == null) {
            //no collectors configured, so the standard one collects
            return new StandardAssignmentsCollector().getLastProcessIterationAssignments(card);
        } else {
            // The collector is chosen by the card's process code, and an unknown code falls back
            // to the standard one.
            LastProcIterationAssignmentsCollector collector = collectorsMap.get(card.getProc().getCode());
            if (collector == null) collector = new StandardAssignmentsCollector();
            return collector.getLastProcessIterationAssignments(card);
        }
    }

    /**
     * The view follows the hash map's iteration order, which is unspecified. If the first
     * unfinished role has sort order 3, the result is 3; with no unfinished roles or a null sort
     * order, the result is 1.
     */
    protected int initCurrentSortOrder() {
        if (!Iterables.isEmpty(currentStateUnfinishedCardRoles)) {
            CardRole role = Iterables.getFirst(currentStateUnfinishedCardRoles, null);
            return (role != null && role.getSortOrder() != null) ? role.getSortOrder() : 1;
        }

        return 1;
    }

    protected Collection<Assignment> getUserAssignments(final User user, Collection<Assignment> assignments) {
        return Lists.newArrayList(Iterables.filter(assignments, new Predicate<Assignment>() {
            @Override
            public boolean apply(Assignment input) {
                // Assignments without a user are skipped instead of being compared.
                return input.getUser() != null && input.getUser().equals(user);
            }
        }));
    }

    /**
     * Finished assignments come first, ordered by finish time, and unfinished ones come after
     * them, ordered by creation time. So an assignment finished at 10:00, then one finished at
     * 11:00, then an unfinished one is the resulting order.
     */
    protected List<Assignment> sortAssignments(Collection<Assignment> assignments) {
        return new Ordering<Assignment>() {
            @Override
            public int compare(Assignment left, Assignment right) {
                if (left.getFinished() == null) {
                    if (right.getFinished() == null) {
                        return left.getCreateTs().compareTo(right.getCreateTs());
                    } else {
                        return 1;
                    }
                } else {
                    if (right.getFinished() == null) {
                        return -1;
                    }
                    return left.getFinished().compareTo(right.getFinished());
                }
            }
        }.sortedCopy(assignments);
    }

    protected List<CardRole> sortCardRoles(Iterable<CardRole> roles) {
        return new Ordering<CardRole>() {
            @Override
            public int compare(CardRole left, CardRole right) {
                // Every role sorted here needs a non-null sort order.
                return left.getSortOrder().compareTo(right.getSortOrder());
            }
        }.sortedCopy(roles);
    }

    public Map<String, LastProcIterationAssignmentsCollector> getCollectorsMap() {
        return collectorsMap;
    }

    public void setCollectorsMap(Map<String, LastProcIterationAssignmentsCollector> collectorsMap) {
        this.collectorsMap = collectorsMap;
    }

    public Collection<CardRole> getRoles() {
        return roles;
    }

    public void setRoles(Collection<CardRole> roles) {
        this.roles = roles;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Map<CardRole, Assignment> getCardRoleAssignmentMap() {
        return cardRoleAssignmentMap;
    }

    public Iterable<CardRole> getCurrentStateUnfinishedCardRoles() {
        return currentStateUnfinishedCardRoles;
    }

    public int getCurrentSortOrder() {
        return currentSortOrder;
    }

    /**
     * Returns false for roles with no assignment, an unfinished assignment, or no entry in the
     * map.
     */
    public boolean isCardRoleFinishedAssignment(CardRole cardRole) {
        Assignment assignment = cardRoleAssignmentMap.get(cardRole);
        return assignment != null && assignment.getFinished() != null;
    }

    /**
     * This uses the same collector choice as getLastProcessIterationAssignments, without needing
     * init.
     */
    public String getProcessInitiatorRoleCode() {
        LastProcIterationAssignmentsCollector collector = collectorsMap != null ? collectorsMap.get(card.getProc().getCode()) : null;
        if (collector == null) collector = new StandardAssignmentsCollector();
        return collector.getProcessInitiatorRoleCode();
    }
}
