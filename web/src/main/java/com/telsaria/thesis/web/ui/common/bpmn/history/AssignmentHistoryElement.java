/*
 * A step of assignment history seen as one or more diagram nodes, each paired with its Assignment;
 * a single node or a group of parallel nodes.
 */
package com.telsaria.thesis.web.ui.common.bpmn.history;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.List;

public interface AssignmentHistoryElement {
    public List<ThesisNode> getNodes();

    public ThesisNode getFirst();

    public List<Pair<ThesisNode, Assignment>> getPairNodes();

    public Assignment getAnyAssignment();

    boolean isActive();
}
