package com.telsaria.thesis.web.ui.common.bpmn.history;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.ArrayList;
import java.util.List;

public class ParallelStates extends AbstractAssignmentHistoryElement {
    /**
     * Each pair links a diagram node to its Assignment; the list is stored as passed, not copied.
     */
    protected List<Pair<ThesisNode, Assignment>> nodes;

    public ParallelStates(List<Pair<ThesisNode, Assignment>> nodes) {
        this.nodes = nodes;
    }

    @Override
    public List<Pair<ThesisNode, Assignment>> getPairNodes() {
        return nodes;
    }

    @Override
    public List<ThesisNode> getNodes() {
        // Builds a new list on every call, so adding to the result does not change the stored
        // pairs.
        ArrayList<ThesisNode> result = new ArrayList<>();
        for (Pair<ThesisNode, Assignment> pair : nodes) {
            result.add(pair.getFirst());
        }
        return result;
    }

    @Override
    public ThesisNode getFirst() {
        // Needs at least one pair; on an empty list the iterator throws NoSuchElementException.
        return nodes.iterator().next().getFirst();
    }

    public void setNodes(List<Pair<ThesisNode, Assignment>> nodes) {
        this.nodes = nodes;
    }

    @Override
    public Assignment getAnyAssignment() {
        // Takes the first pair's Assignment; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return nodes.get(0).getSecond();
    }
}
