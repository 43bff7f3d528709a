/*
 * Builds and updates the interactive BPMN diagram of a card's process. It turns the card's
 * assignment history into linked history nodes, then grows possible future states from the current
 * one into the repository held by the shared creation object. init picks the creation helper, the
 * repository constructor and the assignment helper, then loads the history. createRepository links
 * the history, either ends it or grows a future, and lays the diagram out. Later clicks on
 * expandable nodes prune or regrow futures in the same repository and lay it out again. Results
 * reach the view through four optional callbacks; the focus callback must be set before
 * createRepository or a click, because it is called without a null check.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.google.common.collect.Iterables;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.thesis.core.entity.processinfo.ActivityTransactionNodes;
import com.telsaria.thesis.core.entity.processinfo.StateType;
import com.telsaria.thesis.core.entity.processinfo.TaskActivityNode;
import com.telsaria.thesis.web.ui.common.bpmn.assignment.BpmnAssignmentHelper;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.ThesisBpmnRepository;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ActiveNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ExpandableFutureStateNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ExpandableNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SequentialThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SimpleFutureForkNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNodeWithFuture;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.WaitingActivityNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.constructors.BpmnRepositoryConstructor;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.thesis.web.ui.common.bpmn.history.AssignmentHistoryElement;
import com.telsaria.thesis.web.ui.common.bpmn.history.ParallelStates;
import com.telsaria.thesis.web.ui.common.bpmn.history.SimpleState;
import com.telsaria.workflow.core.entity.Assignment;
import com.vaadin.bpmn.BpmnRepository;
import com.vaadin.bpmn.entities.BpmnUser;
import com.vaadin.bpmn.entities.Node;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own controller, which matters because the fields below
 * hold history and diagram state for one card.
 */
@Component(BpmnController.NAME)
@Scope("prototype")
public class BpmnController {
    public static final String NAME = "thesis_BpmnController";

    /**
     * Unfinished history assignments collected by loadHistory; updateLayout passes them with the
     * layout engine to compute the roles shown beside the diagram.
     */
    protected final List<Assignment> activeAssignments = new ArrayList<>();
    protected final BpmnCreation creation;
    protected BpmnCreationHelper creationHelper;
    protected BpmnRepositoryConstructor constructor;
    protected BpmnAssignmentHelper assignmentHelper;

    /**
     * Node from which the future is grown: at first the first history node loaded, later replaced
     * in addAssignmentHistory by the last node the assigner info created, when the newest history
     * element is still active.
     */
    protected ThesisNode currentNodeState;

    protected DiagramRequiredUpdateListener diagramRequiredUpdateListener;
    protected RequiredSetRolesLister requiredSetRolesLister;
    protected RequiredSetWidthLister requiredSetWidthLister;
    protected RequiredSetFocus requiredSetFocus;

    /**
     * History elements in the order the assignment helper returns them, with the start state
     * appended last; arcs run from the last element toward element 0. Stays null when no
     * assignments were loaded.
     */
    protected List<AssignmentHistoryElement> assignmentHistoryElements;
    /**
     * Element 0 of the history, set by addAssignmentHistory; createRepository grows the future or
     * adds the history end from it.
     */
    protected AssignmentHistoryElement lastHistoryElement;

    @Inject
    protected DataService dataService;
    @Inject
    protected BpmnConstructorCreator bpmnConstructorCreator;
    @Inject
    protected ProcessInfoService processInfoService;

    /**
     * The creation object is shared with the helper and constructor and supplies the repository,
     * graph, card, process and state read throughout.
     */
    public BpmnController(BpmnCreation creation) {
        this.creation = creation;
    }

    /**
     * Order matters: the constructor needs creationHelper, the assignment helper is initialised
     * with both, and loadHistory needs the assignment helper and the constructor.
     */
    @PostConstruct
    public void init() {
        // The helper is a new prototype bean built around the same creation object.
        creationHelper = AppBeans.getPrototype("thesis_BpmnCreationHelper", creation);
        constructor = bpmnConstructorCreator.getBpmnRepositoryConstructor(creation, creationHelper);
        initAssignmentHelper();
        loadHistory();
    }

    /**
     * Scans all BpmnAssignmentHelper beans for one whose process code equals this process's code;
     * if several match, the last one visited in the map wins. Without a match the simple helper is
     * used.
     */
    protected void initAssignmentHelper() {
        Map<String, BpmnAssignmentHelper> assignmentHelperMap = AppBeans.getAll(BpmnAssignmentHelper.class);
        for (BpmnAssignmentHelper bpmnAssignmentHelper : assignmentHelperMap.values()) {
            if (bpmnAssignmentHelper.getProcessCode().equals(creation.proc.getCode())) {
                assignmentHelper = bpmnAssignmentHelper;
            }
        }
        if (assignmentHelper == null) {
            assignmentHelper = AppBeans.get("thesis_SimpleBpmnAssignmentHelper");
        }
        assignmentHelper.init(creation, creationHelper);
    }

    /**
     * Groups the loaded assignments into history elements. Consecutive assignments with the same
     * master assignment and creation times the helper treats as parallel form one group; a
     * one-member group becomes a SimpleState and a larger one a ParallelStates. Assignments with
     * no master become a SimpleState at once. Example: A (no master), B and C (master M, close
     * times), D (no master) give [Simple(A), Parallel(B,C), Simple(D), Simple(start)].
     */
    protected void loadHistory() {
        List<Assignment> assignments = assignmentHelper.loadHistory();
        // Returning early leaves assignmentHistoryElements null, which makes addAssignmentHistory
        // throw.
        if (assignments.isEmpty()) {
            return;
        }
        assignmentHistoryElements = new ArrayList<>();
        Assignment masterAssignment = null;
        Date createdTs = null;
        List<Pair<ThesisNode, Assignment>> parallelAssignments = new ArrayList<>();

        for (Assignment assignment : assignments) {

            // Assignments the constructor does not treat as history get no node and leave any open
            // parallel group untouched.
            if (constructor.isHistoryAssignment(assignment)) {
                ThesisNode tempThesisNode = constructor.addNodeFromAssignment(assignment);
                if (assignment.getFinished() == null) { //active tasks
                    activeAssignments.add(assignment);
                }
                // The first history assignment becomes the current state. It is marked active only
                // when the card has a process id and the graph node of that name is a task
                // activity.
                if (currentNodeState == null) {  // first history node
                    currentNodeState = tempThesisNode;
                    tempThesisNode.setTiedOut(true);
                    if (creation.card.getJbpmProcessId() != null
                            && tempThesisNode instanceof ActiveNode) {
                        Object activityNode = creation.graph.getNodeByName(assignment.getName());
                        if (activityNode instanceof TaskActivityNode) {
                            ((ActiveNode) tempThesisNode).setActive(true);
                        }
                    }
                }
                boolean iterateAssignmentForHistory = false;
                if (masterAssignment != null) {
                    // Same master and a creation time the helper accepts as parallel: the
                    // assignment joins the open group.
                    if (masterAssignment.equals(assignment.getMasterAssignment()) && creationHelper.isParallelAssignmentDate(assignment.getCreateTs(),
                            createdTs)) {
                        parallelAssignments.add(new Pair<>(tempThesisNode, assignment));
                    } else {
                        // Any other assignment closes the group; the flag then makes the current
                        // assignment start a new group or a simple state.
                        stopAssignmentCollection(parallelAssignments, assignmentHistoryElements);
                        masterAssignment = null;
                        createdTs = null;
                        iterateAssignmentForHistory = true;
                    }
                } else iterateAssignmentForHistory = true;
                if (iterateAssignmentForHistory) {
                    if (assignment.getMasterAssignment() != null) {
                        // Starts a new group with this assignment; its master and creation time
                        // become the key that the following assignments are matched against.
                        parallelAssignments = new ArrayList<>();
                        parallelAssignments.add(new Pair<>(tempThesisNode, assignment));
                        masterAssignment = assignment.getMasterAssignment();
                        createdTs = assignment.getCreateTs();
                    } else {
                        assignmentHistoryElements.add(new SimpleState(tempThesisNode, assignment));
                    }
                }
            }
        }
        // Flushes a group that is still open when the list ends.
        if (masterAssignment != null) stopAssignmentCollection(parallelAssignments, assignmentHistoryElements);
        // The start node is appended last, so addAssignmentHistory links it first. It takes the
        // role of the first node of the element added just before it.
        ThesisNode statThesisNode = constructor.addStart();
        if (!assignmentHistoryElements.isEmpty())
            statThesisNode.setRole((BpmnVisualizationUser) assignmentHistoryElements.get(assignmentHistoryElements.size() - 1).getFirst().getRole());
        assignmentHistoryElements.add(new SimpleState(statThesisNode, null));
    }

    /**
     * Collapses by discarding the node's whole parent future, then regrowing it from one of that
     * future's roots, so the branch returns to its unexpanded form.
     */
    public void unexpandNode(ExpandableNode node) {
        BpmnFuture parentFuture = node.getFuture().getParentFuture();
        removeFuture(parentFuture);
        ThesisNodeWithFuture thesisNode = parentFuture.getAnyRoot();
        addPossibleStates(thesisNode);
        requiredSetFocus.requiredSetFocus(thesisNode);
    }

    /**
     * Arcs are removed from the repository before their nodes, and child futures recursively
     * before this future is cleared.
     */
    public void removeFuture(BpmnFuture future) {
        for (ThesisArc arc : future.getArcs()) {
            creation.repository.removeArc(arc);
        }
        for (ThesisNode thesisNode : future.getNodes()) {
            creation.repository.removeNode(thesisNode);
        }
        for (BpmnFuture childFuture : future.getChildFutures()) {
            removeFuture(childFuture);
        }
        future.clear();
    }

    /**
     * Collects into result every arc entering currentNode and every node behind it, walking
     * backward until a tail that is a root of future. The root itself is not added to the node
     * set, but the arc leading out of it is.
     */
    public void foundPathToRoot(Pair<Set<ThesisNode>, Set<ThesisArc>> result, BpmnFuture future, ThesisNode currentNode) {
        for (ThesisArc arc : creation.repository.getInArcs(currentNode)) {
            ThesisNode nodeBefore = arc.getTail();
            result.getSecond().add(arc);
            if (nodeBefore instanceof ThesisNodeWithFuture
                    && future.isRoot((ThesisNodeWithFuture) nodeBefore)) {
                continue;
            } else {
                result.getFirst().add(nodeBefore);
                foundPathToRoot(result, future, nodeBefore);
            }
        }
    }

    /**
     * Prunes future down to the given nodes plus the nodes and arcs on their paths back to the
     * root. Everything else is removed both from the future's own collections and from the
     * repository. Child futures are removed entirely unless they are rooted at the first given
     * node.
     */
    public void removeFutureWithout(BpmnFuture future, List<SequentialThesisNode> ignoredNodesByDefault) {
        Set<ThesisNode> ignoredNodes = new HashSet<>(ignoredNodesByDefault);
        // The given nodes seed the node set, so they survive pruning even though foundPathToRoot
        // adds only the nodes behind them.
        Pair<Set<ThesisNode>, Set<ThesisArc>> fullPath = new Pair<>(ignoredNodes, new HashSet<ThesisArc>());

        for (ThesisNode ignoredNode : ignoredNodesByDefault) {
            foundPathToRoot(fullPath, future, ignoredNode);
        }

        // Removing through the iterator keeps the future's collection in step with the repository
        // while iterating.
        Iterator<ThesisNode> nodeIterator = future.getNodes().iterator();
        while (nodeIterator.hasNext()) {
            ThesisNode thesisNode = nodeIterator.next();
            if (!fullPath.getFirst().contains(thesisNode)) {
                nodeIterator.remove();
                creation.repository.removeNode(thesisNode);
            }
        }
        Iterator<ThesisArc> arcIterator = future.getArcs().iterator();
        while (arcIterator.hasNext()) {
            ThesisArc thesisArc = arcIterator.next();
            if (!fullPath.getSecond().contains(thesisArc)) {
                arcIterator.remove();
                creation.repository.removeArc(thesisArc);
            }
        }
        Iterator<BpmnFuture> futureIterator = future.getChildFutures().iterator();
        while (futureIterator.hasNext()) {
            BpmnFuture bpmnFuture = futureIterator.next();
            if (!bpmnFuture.isRoot(Iterables.getFirst(ignoredNodesByDefault, null))) {
                removeFuture(bpmnFuture);
                futureIterator.remove();
            }
        }
    }

    /**
     * Expanding keeps only the nodes created by this node's assigner info within the parent
     * future, grows the states after this node, and marks every created node expanded so the next
     * click collapses them. The cast requires each created node to be an ExpandableNode. Without
     * assigner info only the focus changes.
     */
    public void expandNode(ExpandableNode node) {
        BpmnFuture parentBpmnFuture = node.getFuture().getParentFuture();
        if (node.getBpmnFutureAssignerInfo() != null) {
            removeFutureWithout(parentBpmnFuture, node.getBpmnFutureAssignerInfo().getCreatedNodes());
            addPossibleStates(node);
            for (ThesisNode thesisNode : node.getBpmnFutureAssignerInfo().getCreatedNodes()) {
                ((ExpandableNode) thesisNode).setExpanded(true);
            }
        }
        requiredSetFocus.requiredSetFocus(node);
    }

    /**
     * Links the history, then either ends it or grows a future. A future is grown when there are
     * active assignments or the card's state names a task activity. Otherwise, for a card whose
     * running process is the one drawn, the waiting activity of the card's state is merged after
     * the last history activity; any other card gets a history end. Focus, layout and the returned
     * repository follow in every case.
     */
    public ThesisBpmnRepository createRepository() {
        addAssignmentHistory();
        if (activeAssignments.isEmpty() &&
                !((Object) creation.graph.getNodeByName(getStateWoComma(creation.state)) instanceof TaskActivityNode)) {
            // Same as: the card has a process id, has a process, and that process equals the one
            // drawn.
            if (!(creation.card.getJbpmProcessId() == null || creation.card.getProc() == null || !creation.card.getProc().equals(creation.proc))) {
                ActivityNode lastActivityNode = creation.graph.getNodeByName(lastHistoryElement.getFirst().getActivityName());
                Iterable<ActivityTransactionNodes> nextPossibleArcsByNode = constructor.getNextPossibleArcsByNode(lastActivityNode);
                // Only the first transition out of the last history activity labels the arc into
                // the waiting node; an activity with no transitions would make next() throw.
                ActivityTransactionNodes atn = nextPossibleArcsByNode.iterator().next();
                ActivityNode waitingActivityNode = creation.graph.getNodeByName(getStateWoComma(creation.state));
                // A fresh future has no root, so merge makes the waiting node its active root.
                merge(waitingActivityNode, atn, lastHistoryElement.getFirst(), new BpmnFuture());
            } else {
                constructor.addHistoryEnd(lastHistoryElement);
            }
        } else {

            // The cast requires the current node to carry a future; a fresh one is attached before
            // growing.
            ThesisNodeWithFuture withFuture = (ThesisNodeWithFuture) currentNodeState;
            withFuture.setFuture(new BpmnFuture());
            addPossibleStates(withFuture);
        }

        requiredSetFocus.requiredSetFocus(currentNodeState);
        updateLayout();
        return creation.repository;
    }

    /**
     * Strips one comma from each end when both are present: ",Review," gives "Review", while ","
     * and ",," both give an empty string. Null, empty strings and strings without commas at both
     * ends are returned unchanged.
     */
    protected String getStateWoComma(String state) {
        if (StringUtils.isNotEmpty(state) && state.startsWith(",") && state.endsWith(","))
            return state.length() > 1 ? state.substring(1, (state.length() - 1)) : "";
        return state;
    }

    /**
     * Clicks on other node types are ignored. An expandable node toggles, and the diagram is laid
     * out again before the update listener is told to redraw.
     */
    public void nodeClicked(Node node) {
        if (node instanceof ExpandableNode) {
            ExpandableNode expandableNode = (ExpandableNode) node;
            if (expandableNode.isExpanded()) {
                unexpandNode(expandableNode);
            } else {
                expandNode(expandableNode);
            }
            updateLayout();
            reqiredUpdate();
        }
    }

    /**
     * Lays out the repository with the constructor's roles, publishes the roles computed from the
     * engine and the active assignments, and sends the layout's height, truncated to an int, to
     * the width listener.
     */
    protected void updateLayout() {
        BpmnLayoutEngine engine = new BpmnLayoutEngine(constructor.getRoles());
        Dimension dimension = engine.layout((BpmnRepository) creation.repository);
        requiredSetRoles(creationHelper.getRoles(engine, activeAssignments));
        requiredSetWidth(Double.valueOf(dimension.getHeight()).intValue());
    }

    /**
     * Requires at least one pair, since a single pair is read through iterator().next();
     * loadHistory flushes a group only after adding its first pair.
     */
    protected void stopAssignmentCollection(List<Pair<ThesisNode, Assignment>> parallelAssignments,
                                            List<AssignmentHistoryElement> assignmentHistoryElements) {
        if (parallelAssignments.size() > 1) {
            assignmentHistoryElements.add(new ParallelStates(parallelAssignments));
        } else {
            Pair<ThesisNode, Assignment> pair = parallelAssignments.iterator().next();
            assignmentHistoryElements.add(new SimpleState(pair.getFirst(), pair.getSecond()));
        }
    }

    /**
     * Walks the history from the last element, the start state, down to element 1, linking each
     * element to the one before it in the list. A parallel element gets a fork node, with an arc
     * labelled by each assignment from its node to the fork; the arcs leaving the fork are plain.
     * A simple element uses its own node and assignment; the start state has no assignment, so its
     * arcs are plain. Example: [Simple(A), Parallel(B,C), Simple(start)] gives start→B, start→C,
     * B→F, C→F, F→A.
     */
    protected void addAssignmentHistory() {
        if (assignmentHistoryElements == null) {
            throw new DevelopmentException("Assignments are not loaded. Most likely process in card was never started. Show process button must be hidden");
        }
        for (int i = assignmentHistoryElements.size() - 1; i > 0; i--) {
            AssignmentHistoryElement outAssignmentHistoryElements = assignmentHistoryElements.get(i);
            Assignment outAssignment = null;
            ThesisNode outNode;
            if (outAssignmentHistoryElements instanceof ParallelStates) {
                ParallelStates parallelStates = (ParallelStates) outAssignmentHistoryElements;
                outNode = constructor.addSimpleFork();
                for (Pair<ThesisNode, Assignment> pair : parallelStates.getPairNodes()) {
                    constructor.addArcInHistory(pair.getFirst(), outNode, pair.getSecond());
                }
            } else {
                outNode = ((SimpleState) outAssignmentHistoryElements).getNode();
                outAssignment = ((SimpleState) outAssignmentHistoryElements).getAssignment();
            }
            for (Pair<ThesisNode, Assignment> nextNode : assignmentHistoryElements.get(i - 1).getPairNodes()) {
                if (outAssignment != null) {
                    constructor.addArcInHistory(outNode, nextNode.getFirst(), outAssignment);
                } else {
                    constructor.addSimpleHistoryArc(outNode, nextNode.getFirst());
                }
            }
        }
        lastHistoryElement = assignmentHistoryElements.get(0);
        // When the newest element is still active, its assigner info is attached to each node it
        // creates, and the current state moves to the last of them so that createRepository grows
        // the future from there.
        if (lastHistoryElement.isActive()) {
            lastHistoryElement.getNodes();
            BpmnFutureAssignerInfo futureAssignerInfo = constructor.getBpmnFutureAssignerInfo(lastHistoryElement.getAnyAssignment(), (List) lastHistoryElement.getNodes());
            for (SequentialThesisNode sequentialThesisNode : futureAssignerInfo.getCreatedNodes()) {
                sequentialThesisNode.setBpmnFutureAssignerInfo(futureAssignerInfo);
                currentNodeState = sequentialThesisNode;
            }
        }
    }

    /**
     * Looks up the graph activity by the node's activity name and grows the node's own future from
     * it.
     */
    protected void addPossibleStates(ThesisNodeWithFuture thesisNodeWithFuture) {
        ActivityNode activityNode = creation.graph.getNodeByName(thesisNodeWithFuture.getActivityName());
        addPossibleStates(activityNode, thesisNodeWithFuture, thesisNodeWithFuture.getFuture());
    }

    /**
     * Resolves the activity actually shown next. Role-assignment states are skipped through the
     * helper's chosen next node. Decisions the process marks as hidden are evaluated now,
     * following the transition named "yes" when true or "no" when false. Any other activity, or a
     * hidden decision where neither name matches, is returned as is.
     */
    protected ActivityNode deepFindForActivites(ActivityNode currentActivity) {
        if (currentActivity.getStateType() == StateType.IS_ROLE_ASSIGNED) {
            ActivityNode activityNode = creationHelper.getNextNodeForRoleDecision(currentActivity);
            return deepFindForActivites(activityNode);
        }
        if (currentActivity.getStateType() == StateType.DECISION) {
            boolean bpmnExecuteOnShow = creation.proc.isBpmnHiddenDecision(currentActivity.getName());
            if (bpmnExecuteOnShow) {
                boolean isDecisionTrue = processInfoService.isDecisionTrue(currentActivity, creation.card, creation.proc);
                Iterable<ActivityTransactionNodes> transactionsFromDecision = constructor.getNextPossibleArcsByNode(currentActivity);
                for (ActivityTransactionNodes transactionFromDecision : transactionsFromDecision) {
                    if (transactionFromDecision.getName().equals("yes") && isDecisionTrue
                            || transactionFromDecision.getName().equals("no") && !isDecisionTrue) {
                        return deepFindForActivites(creation.graph.getNodeByName(transactionFromDecision.getDestination()));
                    }
                }
            }
        }
        return currentActivity;
    }

    /**
     * Grows future from currentNodeState along each outgoing transition of the activity. Several
     * nodes created by the assigner info are first joined into one future fork, which then becomes
     * the source of all new arcs. A successful transition while the parallel assignment is not the
     * last goes to the assigner's next stage. Other transitions to a different activity are
     * resolved through deepFindForActivites and either merged at a waiting activity or turned into
     * new nodes.
     */
    protected void addPossibleStates(ActivityNode currentActivityNode, ThesisNode currentNodeState, BpmnFuture future) {
        BpmnFutureAssignerInfo bpmnFutureAssignerInfo = null;
        if (currentNodeState instanceof SequentialThesisNode) {
            SequentialThesisNode nodeWithFuture = (SequentialThesisNode) currentNodeState;
            bpmnFutureAssignerInfo = nodeWithFuture.getBpmnFutureAssignerInfo();
            if (bpmnFutureAssignerInfo != null
                    && bpmnFutureAssignerInfo.getCreatedNodes().size() > 1) {
                SimpleFutureForkNode fork = constructor.addSimpleFutureFork(currentNodeState.getActivityName());
                future.addNode(fork);
                for (SequentialThesisNode sequentialThesisNode : bpmnFutureAssignerInfo.getCreatedNodes()) {
                    future.addArc(constructor.addSimpleArc(sequentialThesisNode, fork));
                    sequentialThesisNode.setTiedOut(false);
                }
                currentNodeState = fork;
            }
        }
        Iterable<ActivityTransactionNodes> transactionFromCurrent = constructor.getNextPossibleArcsByNode(currentActivityNode);
        for (ActivityTransactionNodes transactionNodes : transactionFromCurrent) {
            ActivityNode futureActivityNode = constructor.getActualFutureActivityNode(transactionNodes);
            if (bpmnFutureAssignerInfo != null
                    && !creationHelper.isLastBpmnParallelFuture(bpmnFutureAssignerInfo)
                    && currentActivityNode.isSuccessfulTransition(transactionNodes.getName())) {
                Collection<ExpandableFutureStateNode> futureStateNodes = (Collection<ExpandableFutureStateNode>) constructor.addAssignerNextStage(currentActivityNode, bpmnFutureAssignerInfo, future);
                for (ExpandableFutureStateNode thesisNode : futureStateNodes) {
                    future.addArc(constructor.addArcInStates(currentNodeState, thesisNode, transactionNodes));
                    future.addNode(thesisNode);
                }
            } else if (!futureActivityNode.equals(currentActivityNode)) {
                ActivityNode activityNodeToUse = deepFindForActivites(futureActivityNode);
                if (activityNodeToUse.getStateType() == StateType.WAITING_ACTIVITY) {
                    merge(activityNodeToUse, transactionNodes, currentNodeState, future);
                }  else {
                    Collection<ThesisNode> futureThesisNodes = constructor.addNodeFromActivity(activityNodeToUse, future);
                    for (ThesisNode createdThesisNode : futureThesisNodes) {
                        future.addArc(constructor.addArcInStates(currentNodeState, createdThesisNode, transactionNodes));
                        future.addNode(createdThesisNode);
                    }
                    // Recursion continues only through nodes that are not expandable; an
                    // expandable node's branch stays unbuilt until it is clicked.
                    for (ThesisNode futureThesisNode : futureThesisNodes) {
                        if (!(futureThesisNode instanceof ExpandableNode)) {
                            addPossibleStates(activityNodeToUse, futureThesisNode, future);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows a chain of waiting activities and places one node for a waiting activity, linked
     * from startThesisNode by the transition nodesFromStartActivity. A target that is another
     * waiting activity is merged recursively; any other target creates this waiting activity's
     * node and ends the loop. With a rootless future the node becomes its active root; otherwise
     * the node and arc join the future. Growth then continues from the new node.
     */
    protected void merge(ActivityNode currentWaitingActivityNode, ActivityTransactionNodes nodesFromStartActivity, ThesisNode startThesisNode,
                         BpmnFuture bpmnFuture) {
        Iterable<ActivityTransactionNodes> transactionFromCurrent = constructor.getNextPossibleArcsByNode(currentWaitingActivityNode);
        boolean mergeNodeCreated = false;
        for (ActivityTransactionNodes txFromCurrentWaitingActivityNode : transactionFromCurrent) {
            ActivityNode futureActivityNode = constructor.getActualFutureActivityNode(txFromCurrentWaitingActivityNode);
            if (futureActivityNode.getStateType() == StateType.WAITING_ACTIVITY && futureActivityNode != currentWaitingActivityNode) {
                merge(futureActivityNode, nodesFromStartActivity, startThesisNode, bpmnFuture);
            } else {
                Collection<ThesisNode> waitingActivityNodes = constructor.addNodeFromActivity(currentWaitingActivityNode, bpmnFuture);
                mergeNodeCreated = true;
                // Only a single node per waiting activity is supported.
                if (waitingActivityNodes.size() > 1) throw new UnsupportedOperationException();
                ThesisNode node = waitingActivityNodes.iterator().next();
                if (node instanceof WaitingActivityNode) {
                    WaitingActivityNode lastWaitingActivityNode = (WaitingActivityNode) node;
                    boolean futureHasRoot = bpmnFuture.hasRoot();
                    if (!futureHasRoot) {
                        lastWaitingActivityNode.setFuture(bpmnFuture);
                        lastWaitingActivityNode.setActive(true);
                    }
                    ThesisArc thesisArc = constructor.addArcInStates(startThesisNode, lastWaitingActivityNode, nodesFromStartActivity);
                    if (futureHasRoot) {
                        bpmnFuture.addNode(lastWaitingActivityNode);
                        bpmnFuture.addArc(thesisArc);
                    }
                    addPossibleStates(currentWaitingActivityNode, lastWaitingActivityNode, bpmnFuture);
                }
            }
            // The loop stops once this activity's node exists; recursive merges into other waiting
            // activities do not stop it.
            if (mergeNodeCreated) break;
        }
    }

    /**
     * Each notifier below does nothing when its listener is unset.
     */
    public void reqiredUpdate() {
        if (diagramRequiredUpdateListener != null) {
            diagramRequiredUpdateListener.requiredUpdate();
        }
    }

    public void requiredSetRoles(Map<String, List<BpmnUser>> roles) {
        if (requiredSetRolesLister != null) {
            requiredSetRolesLister.requiredSetRoles(roles);
        }
    }

    public void requiredSetWidth(int width) {
        if (requiredSetWidthLister != null) {
            requiredSetWidthLister.requiredSetWidth(width);
        }
    }

    public void setRequiredSetWidthLister(RequiredSetWidthLister requiredSetWidthLister) {
        this.requiredSetWidthLister = requiredSetWidthLister;
    }

    public void setRequiredSetFocus(RequiredSetFocus requiredSetFocus) {
        this.requiredSetFocus = requiredSetFocus;
    }

    public void setRequiredSetRolesLister(RequiredSetRolesLister requiredSetRolesLister) {
        this.requiredSetRolesLister = requiredSetRolesLister;
    }


    public void setDiagramRequiredUpdateListener(
            DiagramRequiredUpdateListener diagramRequiredUpdateListener) {
        this.diagramRequiredUpdateListener = diagramRequiredUpdateListener;
    }

    /**
     * Callbacks through which the view is told to redraw, show roles, set the width and move the
     * focus.
     */
    public interface DiagramRequiredUpdateListener {
        void requiredUpdate();
    }

    public interface RequiredSetRolesLister {
        void requiredSetRoles(Map<String, List<BpmnUser>> roles);
    }

    public interface RequiredSetWidthLister {
        void requiredSetWidth(int width);
    }

    public interface RequiredSetFocus {
        void requiredSetFocus(ThesisNode node);
    }
}
