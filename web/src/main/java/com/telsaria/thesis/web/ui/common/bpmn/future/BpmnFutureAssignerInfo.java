/*
 * Holds a stage number, the SequentialThesisNode instances created for it and the ProcRole entries
 * gathered for it, filled one at a time through addNode and addProcRole. The getters return the
 * live lists, so changes made through them show in this object.
 */
package com.telsaria.thesis.web.ui.common.bpmn.future;

import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.SequentialThesisNode;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.LinkedList;
import java.util.List;

public class BpmnFutureAssignerInfo {
    protected int stage;
    protected List<SequentialThesisNode> createdNodes = new LinkedList<>();
    protected List<ProcRole> procRoles = new LinkedList<>();

    public void addNode(SequentialThesisNode thesisNode) {
        createdNodes.add(thesisNode);
    }

    public List<ProcRole> getProcRoles() {
        return procRoles;
    }

    public void addProcRole(ProcRole procRole) {
        this.procRoles.add(procRole);
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public List<SequentialThesisNode> getCreatedNodes() {
        return createdNodes;
    }

    public void setCreatedNodes(List<SequentialThesisNode> createdNodes) {
        this.createdNodes = createdNodes;
    }
}
