/*
 * End node of the history, labelled with FutureStateNode's "End" message, with no role and an
 * empty activity name.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.vaadin.bpmn.client.NodeType;

public class HistoryEndNode extends HistoryNode {
    public HistoryEndNode() {
        super(  AppBeans.get(Messages.class).getMessage(FutureStateNode.class, "End"), NodeType.END, null, "");
    }
}
