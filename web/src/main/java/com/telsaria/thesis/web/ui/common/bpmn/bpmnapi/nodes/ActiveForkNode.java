/*
 * Fork node with no role and an empty label, marked tied out, that can act as a root of a
 * BpmnFuture.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.future.BpmnFuture;
import com.vaadin.bpmn.client.NodeType;

public class ActiveForkNode extends SimpleThesisNode implements ThesisNodeWithFuture {
    protected BpmnFuture future;

    public ActiveForkNode(String activityName) {
        super("", NodeType.FORK, null, activityName);
        tiedOut = true;
    }

    @Override
    public BpmnFuture getFuture() {
        return future;
    }

    @Override
    public void setFuture(BpmnFuture future) {
        this.future = future;
        // Registers this node as a root of the given future, which must be non-null.
        future.addRoot(this);
    }
}
