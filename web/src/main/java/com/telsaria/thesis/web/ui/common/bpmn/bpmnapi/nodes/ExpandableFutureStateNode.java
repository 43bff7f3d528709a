/*
 * Tied-out future state node whose label is the localized state text; it tracks an expanded flag,
 * a BpmnFuture it roots, and assigner info. Its styles always include the expandable class, and
 * they also include the expanded class while the node is expanded.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.bpmn.client.NodeType;

import java.util.List;

public class ExpandableFutureStateNode extends FutureStateNode implements ExpandableNode, SequentialThesisNode {
    protected boolean expanded = false;
    protected BpmnFuture future;
    protected BpmnFutureAssignerInfo bpmnFutureAssignerInfo;

    public ExpandableFutureStateNode(BpmnVisualizationUser role, String activityName, Proc proc) {
        super("", NodeType.SIMPLE, role, activityName);
        tiedOut = true;
        // Replaces the empty label passed to super, so proc must be non-null.
        label = getLocalState(activityName, proc.getMessagesPack());
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Called after the field is set, so anything it reads already sees the new value.
        nodeChaged();
    }

    @Override
    public BpmnFutureAssignerInfo getBpmnFutureAssignerInfo() {
        return bpmnFutureAssignerInfo;
    }

    @Override
    public void setBpmnFutureAssignerInfo(BpmnFutureAssignerInfo bpmnFutureAssignerInfo) {
        this.bpmnFutureAssignerInfo = bpmnFutureAssignerInfo;
    }

    @Override
    public BpmnFuture getFuture() {
        return future;
    }

    @Override
    public void setFuture(BpmnFuture future) {
        this.future = future;
        future.addRoot(this);
    }

    @Override
    public List<String> getStyles() {
        // Starts from the mutable list built in SimpleThesisNode; for an active, expanded node the
        // order is active, expanded, expandable.
        List<String> styles = super.getStyles();
        if (expanded) styles.add("thesis-bpmn-element-expanded");
        styles.add("thesis-bpmn-element-expandable");
        return styles;
    }
}
