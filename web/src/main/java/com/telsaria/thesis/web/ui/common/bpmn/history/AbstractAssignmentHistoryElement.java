/*
 * Gives every history element a shared isActive that inspects the element's own nodes, so
 * subclasses supply only the node accessors.
 */
package com.telsaria.thesis.web.ui.common.bpmn.history;

import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ActiveNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;

public abstract class AbstractAssignmentHistoryElement implements AssignmentHistoryElement {

    @Override
    public boolean isActive() {
        // True as soon as one node is an ActiveNode reporting itself active; nodes of other types
        // are skipped, and an empty node list yields false.
        for (ThesisNode thesisNode : getNodes()) {
            if (thesisNode instanceof ActiveNode && ((ActiveNode) thesisNode).isActive()) {
                return true;
            }
        }
        return false;
    }
}
