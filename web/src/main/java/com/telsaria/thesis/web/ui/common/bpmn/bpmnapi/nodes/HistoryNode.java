/*
 * Base for nodes that show steps already taken.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.client.NodeType;

import java.util.List;

public class HistoryNode extends SimpleThesisNode {
    public HistoryNode(String label, NodeType nodeType, BpmnVisualizationUser role, String activityName) {
        super(label, nodeType, role, activityName);
    }

    @Override
    public List<String> getStyles() {
        List<String> styles = super.getStyles();
        // Appended to the mutable list from SimpleThesisNode, so every history node carries the
        // history style after any active style.
        styles.add("thesis-bpmn-element-history");
        return styles;
    }
}
