/*
 * History node for a step that had an assignment. It holds the assignment, can act as a root of a
 * BpmnFuture and carry assigner info, and sets its title to a localized receive-date prefix
 * followed by the assignment's creation time.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;
import com.telsaria.workflow.core.entity.Assignment;
import com.vaadin.bpmn.client.NodeType;

import java.text.SimpleDateFormat;

public class HistoryAssignedNode extends HistoryNode implements SequentialThesisNode, ActiveNode {
    protected Assignment assignment;
    protected BpmnFutureAssignerInfo bpmnFutureAssignerInfo;
    protected BpmnFuture future;

    /**
     * The pattern gives hours:minutes, then day.month.year, in the default time zone; each node
     * has its own formatter.
     */
    protected SimpleDateFormat receiveDateFormatter = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    public HistoryAssignedNode(String label, BpmnVisualizationUser role, String activityName, Assignment assignment) {
        super(label, NodeType.SIMPLE, role, activityName);
        this.assignment = assignment;
        // Looked up under the runtime class, so a subclass reads its own receiveDate message.
        String startOfTitle = AppBeans.get(Messages.class).getMessage(getClass(), "receiveDate");
        title = startOfTitle + " " + receiveDateFormatter.format(assignment.getCreateTs());
    }

    @Override
    public BpmnFuture getFuture() {
        return future;
    }

    @Override
    public void setFuture(BpmnFuture future) {
        this.future = future;
        // Registers this node as a root of the future, which must be non-null.
        future.addRoot(this);
    }

    @Override
    public BpmnFutureAssignerInfo getBpmnFutureAssignerInfo() {
        return bpmnFutureAssignerInfo;
    }

    @Override
    public void setBpmnFutureAssignerInfo(BpmnFutureAssignerInfo bpmnFutureAssignerInfo) {
        this.bpmnFutureAssignerInfo = bpmnFutureAssignerInfo;
    }
}
