/*
 * Node that can be expanded and collapsed, exposes its assigner info, and can act as a root of a
 * BpmnFuture.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;

public interface ExpandableNode extends ThesisNode, ThesisNodeWithFuture {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    BpmnFutureAssignerInfo getBpmnFutureAssignerInfo();
}
