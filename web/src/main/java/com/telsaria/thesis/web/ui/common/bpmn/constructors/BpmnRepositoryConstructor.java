/*
 * Builds the nodes and arcs of a BPMN diagram into the repository of a shared BpmnCreation, using
 * its process graph for activity and arc lookups and BpmnCreationHelper to resolve roles and
 * users. init must run before any other method, because c and creationHelper stay null until then.
 * History methods turn assignments into history nodes and arcs, while future methods expand graph
 * activities into future nodes and arcs. Each user placed on a node is also recorded in roles,
 * which getRoles turns into one index per user, ordered by role sort order and then by user id.
 */
package com.telsaria.thesis.web.ui.common.bpmn.constructors;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.core.entity.processinfo.StateType;
import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnCreation;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnCreationHelper;
import com.telsaria.thesis.web.ui.common.bpmn.NextBpmnRolesResult;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.FutureArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.HistoryArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ActiveForkNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ExpandableFutureStateNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.FutureDecisionNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.FutureEndNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.HistoryAssignedNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.HistoryEndNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.HistoryForkNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.HistoryStartNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SequentialThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SimpleFutureForkNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.WaitingActivityNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.thesis.web.ui.common.bpmn.history.AssignmentHistoryElement;
import com.telsaria.thesis.web.ui.common.bpmn.history.ParallelStates;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.ProcRole;
import com.vaadin.bpmn.client.NodeType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class BpmnRepositoryConstructor {

    /**
     * Maps each process role to the users drawn for it; filled by addCardRole and read by
     * getRoles.
     */
    protected Map<ProcRole, Set<BpmnVisualizationUser>> roles = new HashMap<>();

    protected BpmnCreationHelper creationHelper;

    /**
     * Supplies repository, graph, proc, card and messagesPack to the methods here; set by init.
     */
    protected BpmnCreation c;

    @Inject
    protected Messages messages;

    @Inject
    protected MessageTools messageTools;

    /**
     * Sort key for users within one role: the user entity id, compared in UUID natural order.
     */
    protected Function<BpmnVisualizationUser, UUID> getUserOrderFunction = user ->
        getUserId(user);
    /**
     * Sort key for roles; Guava natural ordering rejects null, so each recorded role needs a
     * non-null sort order.
     */
    protected Function<ProcRole, Integer> getOrderProcRoleFunction = procRole ->
        procRole.getSortOrder();

    public void init(BpmnCreation creation,
                     BpmnCreationHelper creationHelper) {
        this.creationHelper = creationHelper;
        this.c = creation;

    }

    /**
     * Records the assignment's user under its role, then adds a history node to the repository. An
     * assignment with no finished time is still running and is marked active.
     */
    public ThesisNode addNodeFromAssignment(Assignment assignment) {
        BpmnVisualizationUser roleByAssigment = creationHelper.getCardRoleByAssigment(assignment);
        addCardRole(roleByAssigment);
        HistoryAssignedNode tempThesisNode = new HistoryAssignedNode(
                assignment.getLocName(), roleByAssigment, assignment.getName(), assignment);
        if(assignment.getFinished() == null) {
            tempThesisNode.setActive(true);
        }
        c.repository.addNode(tempThesisNode);
        return tempThesisNode;
    }

    /**
     * A null user is ignored. The per-role set collapses equal users, so a user recorded twice is
     * counted once in getRoles.
     */
    public void addCardRole(BpmnVisualizationUser visualizationRole) {
        if(visualizationRole == null) {
            return;
        }
        ProcRole procRole = visualizationRole.getProcRole();
        if (!roles.containsKey(procRole)) {
            roles.put(procRole, new HashSet<>());
        }
        roles.get(procRole).add(visualizationRole);
    }

    public Iterable<ActivityTransactionNodes> getNextPossibleArcsByNode(ActivityNode node) {
        return c.graph.getArcsByNode(node);
    }

    /**
     * An assignment counts as history only if it has a name, is not the "Started" step, and the
     * graph has an activity with that name.
     */
    public boolean isHistoryAssignment(Assignment assignment) {
        return assignment.getName() != null
                && !assignment.getName().equals("Started")
                && c.graph.isGraphContainsActiviy(assignment.getName());
    }

    public ActivityNode getActualFutureActivityNode(ActivityTransactionNodes transactionNodes) {
        return c.graph.getNodeByName(transactionNodes.getDestination());
    }

    public ThesisArc addArcInStates(ThesisNode src, ThesisNode destination, ActivityTransactionNodes arc) {
        NodeType currentNodeType = src.getNodeType();
        String label;
        boolean ownedLabel = currentNodeType.equals(NodeType.DECISION);
        if (ownedLabel) {
            label = messages.getMessage(getClass(), arc.getName());
        } else {
            label = messageTools.loadString(c.messagesPack,
                    "msg://" + arc.getSrc() + "." + arc.getName());
        }
        ThesisArc thesisArc = new FutureArc(label, src, destination,
                arc.getStatus());
        c.repository.addArc(thesisArc);
        return thesisArc;
    }

    /**
     * Assigner and task activities may yield several nodes (one per user) or none at all. End,
     * decision and waiting activities yield exactly one node, and any other state type throws.
     */
    public Collection<ThesisNode> addNodeFromActivity(ActivityNode activity, BpmnFuture future) {
        if (StateType.ASSIGNER == activity.getStateType() || StateType.TASK_ACTIVITY
                == activity.getStateType()) {
            return (Collection<ThesisNode>) addAssignerNextStage(activity, null, future);
        } else {
            ThesisNode createdThesisNode = null;
            switch (activity.getStateType()) {
                case END:
                    createdThesisNode = new FutureEndNode(activity.getName());
                    break;
                case DECISION:
                    createdThesisNode = new FutureDecisionNode(activity.getName(), c.proc);
                    break;
                case WAITING_ACTIVITY:
                    createdThesisNode = new WaitingActivityNode(activity.getName(), c.proc);
                    break;
            }
            if(createdThesisNode == null) {
                throw new IllegalStateException("Can't add node from activity : " + activity);
            }
            c.repository.addNode(createdThesisNode);
            return Collections.singletonList(createdThesisNode);
        }
    }

    /**
     * Collects the process roles named by the assignment's graph activity. The stage comes from
     * the helper's first-user result for those role codes.
     */
    public BpmnFutureAssignerInfo getBpmnFutureAssignerInfo(Assignment assignment, List<SequentialThesisNode> createdThesisNodes) {
        BpmnFutureAssignerInfo bpmnFutureAssignerInfo = new BpmnFutureAssignerInfo();
        List<String> roles = c.graph.getNodeByName(assignment.getName()).getRoles();
        NextBpmnRolesResult bpmnRolesResult = creationHelper.getFirstUserForAsigneeCurrent(roles);
        if (roles != null) {
            for (String roleCode : roles) {
                bpmnFutureAssignerInfo.addProcRole(creationHelper.getProcRole(roleCode));
            }
        }
        bpmnFutureAssignerInfo.setStage(bpmnRolesResult.getStage());
        bpmnFutureAssignerInfo.setCreatedNodes(createdThesisNodes);
        return bpmnFutureAssignerInfo;
    }
    /**
     * Expands an assigner activity into one expandable future node per user of the next stage.
     * With no previous info, the helper picks the first users for the activity's roles; otherwise
     * it picks the next parallel stage from the previous info. All nodes created here share one
     * new BpmnFuture, linked to parentFuture, and one new assigner info, so they can be expanded
     * again later.
     */
    public Collection<? extends ThesisNode> addAssignerNextStage(ActivityNode activity,
                                                  BpmnFutureAssignerInfo bpmnFutureAssignerInfo,
                                                  BpmnFuture parentFuture) {
        BpmnFutureAssignerInfo newBpmnFutureAssignerInfo = new BpmnFutureAssignerInfo();
        for (String role : activity.getRoles()) {
            ProcRole procRole = creationHelper.getProcRole(role);
            newBpmnFutureAssignerInfo.addProcRole(procRole);
        }
        NextBpmnRolesResult newBpmnRoles;
        if (bpmnFutureAssignerInfo != null) {
            newBpmnRoles = creationHelper.getNextBpmnParallelStageRules(bpmnFutureAssignerInfo);
        } else {
            newBpmnRoles = creationHelper.getFirstUserForAsignee(activity.getRoles());
        }
        List<ExpandableFutureStateNode> result = new LinkedList<>();

        // With no users, nothing is added to the repository or to roles, and the caller gets an
        // empty list.
        if (newBpmnRoles.getUsers().isEmpty()) {
            return result;
        }

        newBpmnFutureAssignerInfo.setStage(newBpmnRoles.getStage());
        BpmnFuture newFuture = new BpmnFuture();
        for (BpmnVisualizationUser role : newBpmnRoles.getUsers()) {
            addCardRole(role);
            ExpandableFutureStateNode createdThesisNode = new ExpandableFutureStateNode(role, activity.getName(), c.proc);
            newFuture.setParentFuture(parentFuture);
            createdThesisNode.setFuture(newFuture);
            createdThesisNode.setBpmnFutureAssignerInfo(newBpmnFutureAssignerInfo);
            c.repository.addNode(createdThesisNode);
            newBpmnFutureAssignerInfo.addNode(createdThesisNode);
            result.add(createdThesisNode);
        }
        return result;
    }
    /**
     * Adds the end node. For ParallelStates, a fork is placed before the end so that all branches
     * join there: two parallel assignments give two arcs into the fork and one arc from the fork
     * to the end. Each branch's last node is then marked as no longer tied out.
     */
    public void addHistoryEnd(AssignmentHistoryElement historyElement) {
        HistoryEndNode endNode = new HistoryEndNode();
        c.repository.addNode(endNode);
        ThesisNode connectionNode = endNode;
        if (historyElement instanceof ParallelStates) {
            connectionNode = addSimpleFork();
            ThesisArc arc = new HistoryArc("", connectionNode, endNode, TransactionStatus.SIMPLE);
            c.repository.addArc(arc);
        }
        for (Pair<ThesisNode, Assignment> pair : historyElement.getPairNodes()) {
            // addArcInHistory adds the arc to the repository.
            addArcInHistory(pair.getFirst(), connectionNode, pair.getSecond());
            pair.getFirst().setTiedOut(false);
        }
    }

    /**
     * With an outcome, the status comes from the graph arc whose id is "<activity>.<outcome>" and
     * stays SIMPLE if there is no such arc; the label is the localized outcome. A finished
     * assignment without an outcome gets the "cancled" message. A null assignment, or an
     * unfinished one without an outcome, gets an empty label.
     */
    public ThesisArc addArcInHistory(ThesisNode outNode, ThesisNode nextNode, Assignment assignment) {
        String label = "";
        TransactionStatus status = TransactionStatus.SIMPLE;
        if (assignment != null) {
            if (assignment.getOutcome() != null) {
                String arcName = assignment.getOutcome();
                String arcId = outNode.getActivityName() + '.' + arcName;
                ActivityTransactionNodes arc = c.graph.getArcById(arcId);
                if (arc != null) {
                    status = arc.getStatus();
                }
                label = assignment.getLocOutcomeResult();
            } else if (assignment.getFinished() != null) {
                label = messages.getMessage(getClass(), "cancled");
            }

        }
        ThesisArc result = new HistoryArc(label, outNode, nextNode, status);
        c.repository.addArc(result);
        return result;
    }
    public ThesisArc addSimpleHistoryArc(ThesisNode outNode, ThesisNode nextNode) {
        ThesisArc result = new HistoryArc("", outNode, nextNode, TransactionStatus.SIMPLE);
        c.repository.addArc(result);
        return result;
    }

    /**
     * Builds a plain ThesisArc, neither a history arc nor a future arc.
     */
    public ThesisArc addSimpleArc(ThesisNode outNode, ThesisNode nextNode) {
        ThesisArc result = new ThesisArc("", outNode, nextNode, TransactionStatus.SIMPLE);
        c.repository.addArc(result);
        return result;
    }

    public HistoryForkNode addSimpleFork() {
        HistoryForkNode outNode = new HistoryForkNode();
        c.repository.addNode(outNode);
        return outNode;
    }

    public ActiveForkNode addActiveFork(String name) {
        ActiveForkNode outNode = new ActiveForkNode(name);
        c.repository.addNode(outNode);
        return outNode;
    }

    public SimpleFutureForkNode addSimpleFutureFork(String name) {
        SimpleFutureForkNode outNode = new SimpleFutureForkNode(name);
        c.repository.addNode(outNode);
        return outNode;
    }

    public ThesisNode addStart() {
        ThesisNode statThesisNode = new HistoryStartNode();
        c.repository.addNode(statThesisNode);
        return statThesisNode;
    }

    /**
     * Gives each recorded user a consecutive index, with roles in sort order and users by id
     * within each role. For example, role A (order 1) with users u2 and u1, and role B (order 2)
     * with u3, gives u1→0, u2→1, u3→2 when u1's id sorts before u2's.
     */
    public Map<Object, Integer> getRoles() {
        Map<Object, Integer> result = new HashMap<>();
        int i = 0;
        List<ProcRole> procRoles = sortProcRoles(roles.keySet());
        for (ProcRole procRole : procRoles) {
            Set<BpmnVisualizationUser> groupedRoles = roles.get(procRole);
            List<BpmnVisualizationUser> sortedUsers = Ordering.natural().onResultOf(getUserOrderFunction)
                    .sortedCopy(groupedRoles);
            for (BpmnVisualizationUser visualizationRole : sortedUsers) {
                result.put(visualizationRole, i);
                i++;
            }
        }
        return result;
    }

    protected List<ProcRole> sortProcRoles(Set<ProcRole> cardRoles) {
        Ordering<ProcRole> nameOrdering = Ordering.natural().onResultOf(getOrderProcRoleFunction);
        return nameOrdering.sortedCopy(cardRoles);
    }

    private static UUID getUserId(BpmnVisualizationUser from) {
        return from.getUser().getId();
    }
}
