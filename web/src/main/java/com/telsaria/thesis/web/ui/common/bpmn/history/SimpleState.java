/*
 * A history step made of a single diagram node and its Assignment, answering each interface method
 * from those two fields. The lists it returns are singleton lists, which cannot be changed.
 */
package com.telsaria.thesis.web.ui.common.bpmn.history;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Collections;
import java.util.List;

public class SimpleState extends AbstractAssignmentHistoryElement {
    protected ThesisNode node;
    protected Assignment assignment;

    public SimpleState(ThesisNode node, Assignment assignment) {
        this.node = node;
        this.assignment = assignment;
    }

    @Override
    public List<Pair<ThesisNode, Assignment>> getPairNodes() {
        // A new Pair is built on every call, so it follows a later setNode.
        return Collections.singletonList(new Pair<>(node, assignment));
    }

    public ThesisNode getNode() {
        return node;
    }

    public Assignment getAssignment() {
        return assignment;
    }

    /**
     * Replaces only the node; the Assignment stays, so getPairNodes pairs the new node with the
     * old Assignment.
     */
    public void setNode(ThesisNode node) {
        this.node = node;
    }

    @Override
    public List<ThesisNode> getNodes() {
        return Collections.singletonList(node);
    }

    @Override
    public ThesisNode getFirst() {
        return node;
    }

    @Override
    public Assignment getAnyAssignment() {
        return assignment;
    }
}
