/*
 * Arc for the part of a route not yet reached: it keeps the base status colouring and adds
 * labelLocation=end to its parameters.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs;

import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;

import java.util.Map;

public class FutureArc extends ThesisArc {
    public FutureArc(String label, ThesisNode tail, ThesisNode head, TransactionStatus status) {
        super(label, tail, head, status);
    }

    @Override
    public Map<String, String> getParametrs() {
        // Adding to this map works because ThesisArc returns a new HashMap.
        Map<String, String> parametrs = super.getParametrs();
        parametrs.put("labelLocation","end");
        return parametrs;
    }
}
