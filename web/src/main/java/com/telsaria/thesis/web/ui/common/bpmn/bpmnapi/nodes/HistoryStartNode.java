/*
 * Start node of the history, labelled with this class's "Start" message, with activity name Start
 * and no role.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.vaadin.bpmn.client.NodeType;

public class HistoryStartNode extends HistoryNode {
    public HistoryStartNode() {
        super(AppBeans.get(Messages.class).getMessage(HistoryStartNode.class,"Start"), NodeType.START, null, "Start");
    }
}
