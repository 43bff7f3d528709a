/*
 * Tied-out decision node without a role; its label is the localized state text followed by a
 * question mark, so text X becomes X?.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes;

import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.bpmn.client.NodeType;

public class FutureDecisionNode extends FutureStateNode {
    public FutureDecisionNode(String activityName, Proc proc) {
        super("", NodeType.DECISION, null, activityName);
        tiedOut = true;
        label = getLocalState(activityName, proc.getMessagesPack()) + "?";
    }
}
