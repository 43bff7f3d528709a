/*
 * Arc for a step already taken; it replaces the base status colour with a fixed hex lineColor for
 * each of SIMPLE, SUCCESS and FAILURE.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs;

import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;

import java.util.Map;

public class HistoryArc extends ThesisArc {
    public HistoryArc(String label, ThesisNode tail, ThesisNode head, TransactionStatus status) {
        super(label, tail, head, status);
    }

    @Override
    public Map<String, String> getParametrs() {
        Map<String, String> result = super.getParametrs();
        // Overwrites any lineColor the base put. Any other status keeps the base result, and a
        // null status already throws in the base call.
        switch (status) {
            case SIMPLE:
                result.put("lineColor","#b3b3b3");
                break;
            case SUCCESS:
                result.put("lineColor","#b3d9b3");
                break;
            case FAILURE:
                result.put("lineColor","#ffb3b3");
                break;
        }
        return result;
    }
}
