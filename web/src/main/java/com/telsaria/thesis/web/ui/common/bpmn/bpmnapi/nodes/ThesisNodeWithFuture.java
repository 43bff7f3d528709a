/*
 * Node that stores a BpmnFuture, set through setFuture and read back through getFuture.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;

public interface ThesisNodeWithFuture extends ThesisNode {
    BpmnFuture getFuture();

    void setFuture(BpmnFuture future);
}
