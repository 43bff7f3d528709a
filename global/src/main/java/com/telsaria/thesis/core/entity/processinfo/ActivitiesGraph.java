/*
 * Holds a process as activity nodes and the arcs between them, with lookups by activity name, by
 * arc id and by source node. Nodes go in through addActionNode, which also fills the name and role
 * maps and records the start node. Arcs come in through the arc list, and init then builds the
 * per-node arc sets and the arc-id map. Call init only after all nodes and arcs are present,
 * because it builds those two maps from the lists as they are at that moment.
 */
package com.telsaria.thesis.core.entity.processinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivitiesGraph implements Serializable {

    protected List<ActivityNode> nodeList = new ArrayList<>();

    protected List<ActivityTransactionNodes> transactionNodesList = new ArrayList<>();

    public List<ActivityNode> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<ActivityNode> nodeList) {
        this.nodeList = nodeList;
    }

    public List<ActivityTransactionNodes> getTransactionNodesList() {
        return transactionNodesList;
    }

    public void setTransactionNodesList(List<ActivityTransactionNodes> transactionNodesList) {
        this.transactionNodesList = transactionNodesList;
    }

    protected Map<String, List<String>> rolesByActivity = new HashMap<>();

    protected Map<String, ActivityNode> nodeByName = new HashMap<>();

    protected ActivityNode startActivity;

    protected Map<String, ActivityTransactionNodes> arcById = new HashMap<>();

    protected Map<ActivityNode, Collection<ActivityTransactionNodes>> arcsFromNode = new HashMap<>();


    /**
     * The per-node arc sets are keyed by node instance. ActivityNode does not override equals or
     * hashCode, so getArcsByNode only finds the same objects that were in nodeList here. A node
     * with no outgoing arcs gets an empty set, not null.
     */
    public void init() {
        arcsFromNode = new HashMap<>();
        for (ActivityNode node : nodeList) {
            // A LinkedHashSet keeps arcs in list order and drops repeats, as judged by the arc's
            // equals.
            final Set<ActivityTransactionNodes> result = new LinkedHashSet<>();
            for (ActivityTransactionNodes arc : transactionNodesList) {
                if (arc.getSrc().equals(node.getName())) {
                    result.add(arc);
                }
            }
            arcsFromNode.put(node, result);
        }
        // arcs are keyed by "<source node name>.<arc name>"
        arcById = new HashMap<>();
        for (ActivityTransactionNodes arc : transactionNodesList) {
            // An arc with source "approve" and name "ok" gets the id "approve.ok". If two arcs
            // produce the same id, the later one in the list replaces the earlier.
            arcById.put(arc.getSrc() + "." + arc.getName(), arc);
        }
    }

    /**
     * If several START nodes are added, the last one becomes the start node. setNodeList bypasses
     * this method, so it leaves the name and role maps and the start node empty.
     */
    public void addActionNode(ActivityNode activityNode) {
        rolesByActivity.put(activityNode.getName(), activityNode.getRoles());
        nodeByName.put(activityNode.getName(), activityNode);
        if (activityNode.getStateType().equals(StateType.START)) {
            startActivity = activityNode;
        }
        nodeList.add(activityNode);
    }

    public List<String> getRolesByActivityName(String activityName) {
        return rolesByActivity.get(activityName);
    }

    public ActivityTransactionNodes getArcById(String id) {
        return arcById.get(id);
    }

    public ActivityNode getNodeByName(String name) {
        return nodeByName.get(name);
    }

    public Collection<ActivityTransactionNodes> getArcsByNode(ActivityNode node) {
        return arcsFromNode.get(node);
    }

    public ActivityNode getStartNode() {
        return startActivity;
    }

    public boolean isGraphContainsActiviy(String name) {
        return nodeByName.containsKey(name);
    }

}
