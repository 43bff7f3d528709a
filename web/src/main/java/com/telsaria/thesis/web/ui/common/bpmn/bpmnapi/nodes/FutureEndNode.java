/*
 * End node for a future route, labelled with the "End" message looked up under FutureStateNode,
 * with no role and not tied out.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.vaadin.bpmn.client.NodeType;

public class FutureEndNode extends FutureStateNode {
    public FutureEndNode(String activityName) {
        super(AppBeans.get(Messages.class).getMessage(FutureStateNode.class, "End"), NodeType.END, null, activityName);
    }
}
