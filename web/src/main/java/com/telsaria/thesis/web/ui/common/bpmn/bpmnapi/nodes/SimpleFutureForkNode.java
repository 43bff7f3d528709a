/*
 * Tied-out fork node of a future route with an empty label and no role; unlike ActiveForkNode, it
 * holds no BpmnFuture.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.vaadin.bpmn.client.NodeType;

public class SimpleFutureForkNode extends SimpleThesisNode {
    public SimpleFutureForkNode(String activityName) {
        super("", NodeType.FORK, null, activityName);
        tiedOut = true;
    }
}
