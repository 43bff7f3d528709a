/*
 * Lays out a three-node process with BpmnLayoutEngine and checks two things: the x coordinates
 * grow along the flow start, approval, end, and the returned diagram size is positive in both
 * dimensions.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.ThesisBpmnRepository;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SimpleThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.BpmnRepository;
import com.vaadin.bpmn.client.NodeType;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The process view lays out a process start → approval → end: each node gets its place on the diagram, in the
 * order of the flow.
 */
class BpmnLayoutEngineTest {

    @Test
    void nodesArePlacedInFlowOrder() {
        // Only the approval node carries this user; the start and end nodes pass null in its
        // place.
        BpmnVisualizationUser approver = new BpmnVisualizationUser(null, null);
        ThesisBpmnRepository repository = new ThesisBpmnRepository();
        SimpleThesisNode start = new SimpleThesisNode("Start", NodeType.START, null, "Start");
        SimpleThesisNode approval = new SimpleThesisNode("Approval", NodeType.SIMPLE, approver, "Approval");
        SimpleThesisNode end = new SimpleThesisNode("End", NodeType.END, null, "");
        repository.addNode(start);
        repository.addNode(approval);
        repository.addNode(end);
        // Both arcs have an empty label and use the first TransactionStatus constant; together
        // they chain start to approval to end.
        repository.addArc(new ThesisArc("", start, approval, TransactionStatus.values()[0]));
        repository.addArc(new ThesisArc("", approval, end, TransactionStatus.values()[0]));

        // The map given to the engine has the approver as its single key, with the value 0.
        Map<Object, Integer> roles = new HashMap<>();
        roles.put(approver, 0);
        BpmnLayoutEngine engine = new BpmnLayoutEngine(roles);
        Dimension size = engine.layout((BpmnRepository) repository);

        // The comparisons are strict, so two nodes at the same x fail, and each message shows both
        // coordinates.
        assertTrue(start.getX() < approval.getX(), "start " + start.getX() + " before approval " + approval.getX());
        assertTrue(approval.getX() < end.getX(), "approval " + approval.getX() + " before end " + end.getX());
        assertTrue(size.getWidth() > 0 && size.getHeight() > 0, "diagram size " + size);
    }
}
