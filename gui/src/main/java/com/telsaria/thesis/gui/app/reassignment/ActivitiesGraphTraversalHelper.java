/*
 * Walks an activities graph from a current node to collect the card role codes that activities
 * reachable from it still need. Roles are gathered from nodes that are not in the role-assigned
 * state. A role-assigned node with outgoing arcs marks its roles as unnecessary for the nodes
 * explored after it. The graph and the start node are set at construction, and prototype scope
 * gives each instance its own pair.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.google.common.collect.Sets;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.core.entity.processinfo.StateType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ActivitiesGraphTraversalHelper.NAME)
@Scope("prototype")
public class ActivitiesGraphTraversalHelper {

    public static final String NAME = "ts_activitiesGraphTraversalHelper";

    protected ActivitiesGraph activitiesGraph;

    protected ActivityNode currentNode;

    public ActivitiesGraphTraversalHelper(ActivitiesGraph activitiesGraph, ActivityNode currentNode) {
        this.activitiesGraph = activitiesGraph;
        this.currentNode = currentNode;
    }

    /**
     * Each call starts with fresh visited and unnecessary sets, so the result depends only on the
     * graph and the current start node.
     */
    public Set<String> getRequiredCardRoleCodes() {
        Set<String> requiredCardRoles = Sets.newHashSet();
        collectRequiredCardRoleCodes(currentNode, Sets.<ActivityNode>newHashSet(), requiredCardRoles,
                Sets.<String>newHashSet());
        return requiredCardRoles;
    }

    protected void collectRequiredCardRoleCodes(ActivityNode node, Set<ActivityNode> visited, Set<String> cardRoles, Set<String> unnecessaryRoles) {
        // The visited set stops cycles. A role-assigned node is never added to it, so such a node
        // can be entered again through another path.
        if (visited.contains(node))
            return;

        List<String> roles = node.getRoles();
        // The unnecessary set is shared across all branches, not kept per path. A role marked on
        // one branch is therefore also skipped on every branch explored after it.
        if (CollectionUtils.isNotEmpty(roles) && !StateType.IS_ROLE_ASSIGNED.equals(node.getStateType())) {
            for (String role : roles) {
                if (!unnecessaryRoles.contains(role))
                    cardRoles.add(role);
            }
        }

        Collection<ActivityTransactionNodes> arcsByNode = activitiesGraph.getArcsByNode(node);
        if (CollectionUtils.isEmpty(arcsByNode))
            return;

        for (ActivityTransactionNodes transactionNode : arcsByNode) {
            // Example: A(roles x) -> B(role-assigned, roles y) -> C(roles y, z). A adds x, B adds
            // y to the unnecessary set, and C adds only z, so the result is {x, z}.
            ActivityNode destNode = activitiesGraph.getNodeByName(transactionNode.getDestination());
            // A role-assigned node adds its roles to the unnecessary set only when it has outgoing
            // arcs, so a role-assigned leaf changes nothing.
            if (StateType.IS_ROLE_ASSIGNED.equals(node.getStateType()))
                unnecessaryRoles.addAll(node.getRoles());
            else
                visited.add(node);
            collectRequiredCardRoleCodes(destNode, visited, cardRoles, unnecessaryRoles);
        }
    }

    public ActivityNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(ActivityNode currentNode) {
        this.currentNode = currentNode;
    }

    public ActivitiesGraph getActivitiesGraph() {
        return activitiesGraph;
    }

    public void setActivitiesGraph(ActivitiesGraph activitiesGraph) {
        this.activitiesGraph = activitiesGraph;
    }
}
