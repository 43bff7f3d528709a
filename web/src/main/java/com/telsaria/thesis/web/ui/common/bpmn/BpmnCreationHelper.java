/*
 * Indexes a card's roles for the BPMN drawing of its process, as a prototype bean created per
 * BpmnCreation. The constructor keeps only card roles of the creation's process and fills three
 * maps: visualisation roles by process role, process roles by code, and sorted visible card roles
 * by process role. Later methods read those maps to resolve which user an assignment belongs to,
 * which branch a role decision takes, and which users form the first or next parallel stage.
 * getRoles then turns the layout engine's role counts into the per-role user rows shown in the
 * drawing.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationRole;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.bpmn.entities.BpmnUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BpmnCreationHelper.NAME)
@Scope(value = "prototype")
public class BpmnCreationHelper {

    public static final String NAME = "thesis_BpmnCreationHelper";

    /**
     * Holds one entry for each process role: those with card roles carry their users, while the
     * rest of the process's roles carry none.
     */
    protected final Map<ProcRole, BpmnVisualizationRole> roles = new HashMap<>();

    protected final Map<String, ProcRole> procRoleByCode = new HashMap<>();

    /**
     * Holds only visible process roles, each with its card roles sorted by sort order.
     */
    protected final Map<ProcRole, List<CardRole>> cardRolesByProc = new HashMap<>();

    protected final BpmnCreation creation;

    protected final Collection<CardRole> filteredRoles;

    @Inject
    protected WfService wfService;

    /**
     * Card roles must be loaded. The filtered list is built before both fill methods, because both
     * iterate it.
     */
    public BpmnCreationHelper(BpmnCreation creation) {
        this.creation = creation;
        Preconditions.checkNotNullArgument(creation.card.getRoles(), "Card roles are not loaded");
        filteredRoles = creation.card.getRoles().stream()
                .filter(input -> input.getProcRole().getProc().equals(creation.proc)).collect(Collectors.toList());
        fillRoles();
        fillCardRoles();
    }

    /**
     * Roles whose invisible flag is null count as visible. Grouping happens before sorting, so
     * each group is sorted once.
     */
    protected void fillCardRoles() {
        Map<ProcRole, List<CardRole>> tempCardRolesByProc = new HashMap<>();

        for (CardRole cardRole : filteredRoles) {
            ProcRole procRole = cardRole.getProcRole();
            if (BooleanUtils.isNotTrue(procRole.getInvisible())) {
                if (!tempCardRolesByProc.containsKey(procRole)) {
                    tempCardRolesByProc.put(procRole, new LinkedList<CardRole>());
                }
                tempCardRolesByProc.get(procRole).add(cardRole);
            }
        }

        for (Map.Entry<ProcRole, List<CardRole>> entry : tempCardRolesByProc.entrySet()) {
            cardRolesByProc.put(entry.getKey(), Ordering.natural().onResultOf(new Function<CardRole, Integer>() {
                @Nullable
                @Override
                public Integer apply(CardRole input) {
                    // A null order sorts as 1. The sort is stable, so equal orders keep card
                    // order; for example orders null, 2, 1 become null and 1, then 2.
                    return input.getSortOrder() != null ? input.getSortOrder() : 1;
                }
            }).sortedCopy(entry.getValue()));
        }
    }

    /**
     * Card roles come first. The loop over the process's own roles then adds empty visualisation
     * roles only for codes not seen yet, so a role filled on the card is not replaced.
     */
    protected void fillRoles() {
        for (CardRole cardRole : filteredRoles) {
            ProcRole procRole = cardRole.getProcRole();
            if (!roles.containsKey(procRole)) {
                roles.put(procRole, new BpmnVisualizationRole(procRole));
            }
            roles.get(procRole).addUser(cardRole.getUser());
            procRoleByCode.put(procRole.getCode(), procRole);
        }

        for (ProcRole role : creation.proc.getRoles()) {
            if (!procRoleByCode.containsKey(role.getCode())) {
                roles.put(role, new BpmnVisualizationRole(role));
                procRoleByCode.put(role.getCode(), role);
            }
        }
    }

    /**
     * The gap must be under two seconds. For example, 1500 ms apart gives true, while exactly 2000
     * ms gives false.
     */
    public boolean isParallelAssignmentDate(Date firstDate, Date secondDate) {
        return Math.abs(firstDate.getTime() - secondDate.getTime()) < 2 * 1000;
    }

    /**
     * The first pass prefers a role among the activity's codes that already holds the assignment's
     * user. Unknown codes map to null and are skipped by the containsKey check.
     */
    public BpmnVisualizationUser getCardRoleByAssigment(Assignment assignment) {
        List<String> roleCodes = creation.graph.getRolesByActivityName(assignment.getName());
        if (roleCodes == null) {
            return null;
        }

        for (String code : roleCodes) {
            ProcRole procRole = procRoleByCode.get(code);
            if (roles.containsKey(procRole)) {
                BpmnVisualizationRole bpmnVisualizationRole = roles.get(procRole);
                if (bpmnVisualizationRole.isUserFilled(assignment.getUser())) {
                    return bpmnVisualizationRole.getUser(assignment.getUser());
                }
            }
        }

        // When no role holds the user, the first known role among the codes answers for the user
        // instead.
        for (String code : roleCodes) {
            ProcRole procRole = procRoleByCode.get(code);
            if (roles.containsKey(procRole)) {
                BpmnVisualizationRole bpmnVisualizationRole = roles.get(procRole);
                return bpmnVisualizationRole.getUser(assignment.getUser());
            }
        }

        return null;
    }

    /**
     * The code must belong to a known process role; otherwise the lookup yields no role to ask.
     */
    protected boolean isThisCardRoleFilled(String code) {
        ProcRole procRole = procRoleByCode.get(code);
        return roles.get(procRole).isRoleFilled();
    }

    protected ActivityTransactionNodes getActivityTransactionNodesWithName(Iterable<ActivityTransactionNodes> list, String name) {
        for (ActivityTransactionNodes activityTransactionNodes : list) {
            if(activityTransactionNodes.getName().equals(name)) {
                return activityTransactionNodes;
            }
        }
        return null;
    }

    /**
     * Follows the outgoing arc named "yes" when the decision role has users and "no" otherwise.
     * The chosen arc must exist among the node's arcs.
     */
    public ActivityNode getNextNodeForRoleDecision(ActivityNode activity) {
        String roleCode = activity.getRoleForRoleDecision();
        Collection<ActivityTransactionNodes> list = creation.graph.getArcsByNode(activity);
        if(isThisCardRoleFilled(roleCode)) {
            return creation.graph.getNodeByName(getActivityTransactionNodesWithName(list, "yes").getDestination());
        } else {
            return creation.graph.getNodeByName(getActivityTransactionNodesWithName(list, "no").getDestination());
        }
    }

    public ProcRole getProcRole(String code) {
        return procRoleByCode.get(code);
    }

    /**
     * Returns true as soon as a card role without a sort order is met. Returns false when an
     * undeleted card role has a stage above the future's stage. Each process role of the future
     * needs card roles.
     */
    public boolean isLastBpmnParallelFuture(BpmnFutureAssignerInfo future) {
        for (ProcRole procRole : future.getProcRoles()) {
            List<CardRole> cardRoles = cardRolesByProc.get(procRole);
            for (CardRole cardRole : cardRoles) {
                if (cardRole.getSortOrder() == null) {
                    return true;
                }
                if (cardRole.getSortOrder() > future.getStage() && cardRole.getDeleteTs() == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Limits the search to the card roles whose ids are stored in the process variable
     * "cardRoleUuids".
     */
    public NextBpmnRolesResult getFirstUserForAsigneeCurrent(List<String> codes) {
        return getFirstUserForAsignee(codes, (List<UUID>) wfService.getProcessVariables(creation.card).get("cardRoleUuids"));
    }

    public NextBpmnRolesResult getFirstUserForAsignee(List<String> codes) {
        return getFirstUserForAsignee(codes, null);
    }

    /**
     * Gathers the users at the lowest stage across the given codes. For example, with A having
     * stages 1 and 2 and B having stage 1, A sets stage 1 and adds its stage-1 users, and B adds
     * its users at the same stage. A null code list gives an empty result.
     */
    public NextBpmnRolesResult getFirstUserForAsignee(List<String> codes, List<UUID> currentRoles) {
        NextBpmnRolesResult result = new NextBpmnRolesResult();
        // Starts above any real stage, so the first code with a stage always lowers it.
        Integer minStage = Integer.MAX_VALUE;
        if (codes == null) {
            return result;
        }

        for (String code : codes) {
            ProcRole procRole = procRoleByCode.get(code);
            List<CardRole> cardRoles = cardRolesByProc.get(procRoleByCode.get(code));
            if (cardRoles != null) {
                // Starts from the lowest stage in the sorted list; with current roles given, it
                // uses the stage of the first current one, and skips the code if none of them is in the
                // list.
                Integer currentMinStage = cardRoles.iterator().next().getSortOrder();

                if (currentRoles != null && !currentRoles.isEmpty()) {
                    CardRole currentRole = cardRoles.stream().filter(r -> currentRoles.contains(r.getId())).findFirst().orElse(null);
                    if (currentRole == null) {
                        continue;
                    }
                    currentMinStage = currentRole.getSortOrder();
                }
                if (currentMinStage != null && !currentMinStage.equals(minStage)) {
                    // Codes whose stage is above the lowest seen so far are skipped; a lower stage
                    // drops users already added for earlier codes at a higher stage.
                    if (currentMinStage > minStage) {
                        continue;
                    } else {
                        minStage = currentMinStage;
                        result = new NextBpmnRolesResult();
                    }
                }
                // Users with no sort order are added wherever they sit, and the loop stops at the
                // first higher stage because the list is sorted. The set keeps a user who holds
                // several card roles from being added twice.
                Set<User> users = new HashSet<>();
                for (CardRole cardRole : cardRoles) {
                    if (cardRole.getSortOrder() == null || minStage.equals(cardRole.getSortOrder())) {
                        users.add(cardRole.getUser());
                    } else if (cardRole.getSortOrder() > minStage) {
                        break;
                    }
                }

                for (User user : users) {
                    result.addUser(roles.get(procRole).getUser(user));
                }
                result.setStage(minStage);
            }
        }
        return result;
    }

    /**
     * Finds the first stage above the future's stage and collects the users at it. For example,
     * with stage 1 and orders 1, 2, 2, 3, the stage is 2, both stage-2 users are taken, and the
     * loop stops at 3.
     */
    public NextBpmnRolesResult getNextBpmnParallelStageRules(BpmnFutureAssignerInfo future) {
        Set<User> users = new HashSet<>();

        NextBpmnRolesResult result = new NextBpmnRolesResult();

        Integer foundStage = null;
        for (ProcRole procRole : future.getProcRoles()) {
            users.clear();
            List<CardRole> cardRoles = cardRolesByProc.get(procRole);
            for (CardRole cardRole : cardRoles) {
                // The found stage is shared across process roles, so later roles add only their
                // users at that same stage.
                if (foundStage == null) {
                    if (cardRole.getSortOrder() > future.getStage()) {
                        foundStage = cardRole.getSortOrder();
                        users.add(cardRole.getUser());
                    }
                } else {
                    if (foundStage.equals(cardRole.getSortOrder())) {
                        users.add(cardRole.getUser());
                    } else if (cardRole.getSortOrder() != null && cardRole.getSortOrder() > foundStage) {
                        break;
                    }
                }
            }

            // The user set is cleared for each process role, so only that role's users are added
            // under it.
            for (User user : users) {
                result.addUser(roles.get(procRole).getUser(user));
            }
        }
        // With no later stage found, the result keeps no stage and no users.
        if (foundStage != null) {
            result.setStage(foundStage);
        }
        return result;
    }

    /**
     * Builds the role rows in the layout engine's order. Roles with the same name share one list.
     */
    protected Map<String, List<BpmnUser>> getRoles(BpmnLayoutEngine layoutEngine, List<Assignment> currenAssignments) {
        Set<BpmnVisualizationUser> rolesWithActiveAssignments = new HashSet<>();
        for (Assignment assignment : currenAssignments) {
            // An assignment matching no role adds null, which matches no visualisation user below.
            rolesWithActiveAssignments.add(getCardRoleByAssigment(assignment));
        }

        Map<BpmnVisualizationUser, Integer> roleCodes = layoutEngine.getRoles();
        Map<String, List<BpmnUser>> roles = new LinkedHashMap<>();
        for (Map.Entry<BpmnVisualizationUser, Integer> entry : roleCodes.entrySet()) {
            BpmnVisualizationUser visualizationRole = entry.getKey();
            ProcRole procRole = visualizationRole.getProcRole();
            String name = procRole.getName();

            if (!roles.containsKey(name)) {
                roles.put(name, new ArrayList<BpmnUser>());
            }
            String userName = "";
            // A row shows the user's name, falls back to the login, and stays empty when the role
            // has no user.
            if (visualizationRole.getUser() != null) {
                User user = visualizationRole.getUser();
                if (user.getName() != null) {
                    userName = user.getName();
                } else {
                    userName = user.getLogin();
                }
            }
            BpmnUser bpmnUser = new BpmnUser(userName);
            // Width grows by 85 per count from the layout engine, for example 3 gives 255.
            bpmnUser.setLineSize(85 * entry.getValue());

            if (rolesWithActiveAssignments.contains(visualizationRole)) {
                bpmnUser.setStyle("thesis-bpmn-active-user-line");
            }
            roles.get(name).add(bpmnUser);
        }
        return roles;
    }
}
