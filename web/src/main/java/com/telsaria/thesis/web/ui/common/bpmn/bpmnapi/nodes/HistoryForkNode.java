/*
 * History fork node with an empty label, no role and an empty activity name.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.vaadin.bpmn.client.NodeType;

public class HistoryForkNode extends HistoryNode {
    public HistoryForkNode() {
        super("", NodeType.FORK, null, "");
    }
}
