/*
 * Node that can act as a root of a BpmnFuture and can both read and replace its
 * BpmnFutureAssignerInfo.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFutureAssignerInfo;

public interface SequentialThesisNode extends ThesisNode, ThesisNodeWithFuture {
    BpmnFutureAssignerInfo getBpmnFutureAssignerInfo();

    void setBpmnFutureAssignerInfo(BpmnFutureAssignerInfo bpmnFutureAssignerInfo);
}
