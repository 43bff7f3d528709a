/*
 * Directed edge from tail to head that carries a label, an id given by the repository and a
 * TransactionStatus. Its only varying rendering output is getParametrs, which derives lineColor
 * from the status, and subclasses start from that map and adjust it.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs;

import com.telsaria.thesis.core.entity.processinfo.TransactionStatus;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.vaadin.bpmn.entities.Arc;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThesisArc implements Arc {
    /**
     * Stays null until ThesisBpmnRepository.addArc sets it.
     */
    protected String id;
    protected String label;
    /**
     * Drives lineColor in getParametrs and must be non-null there, since a switch on a null enum
     * throws.
     */
    protected TransactionStatus status;
    protected ThesisNode tail;
    protected ThesisNode head;

    public ThesisNode getTail() {
        return tail;
    }

    public void setTail(ThesisNode tail) {
        this.tail = tail;
    }

    public ThesisNode getHead() {
        return head;
    }

    public void setHead(ThesisNode head) {
        this.head = head;
    }

    public ThesisArc(String label, ThesisNode tail, ThesisNode head, TransactionStatus status) {
        this.label = label;
        this.tail = tail;
        this.head = head;
        this.status = status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, Object> getProperties() {
        return new HashMap<>();
    }

    public List<String> getStyles() {
        // Immutable, so callers cannot add styles to it.
        return Collections.emptyList();
    }

    public Map<String, String> getParametrs() {
        // A new mutable map on each call, so subclasses can put entries: SUCCESS gives green,
        // FAILURE red, and any other status no lineColor.
        Map<String, String> result = new HashMap<>();
        switch (status) {
            case SUCCESS:
                result.put("lineColor","green");
                break;
            case FAILURE:
                result.put("lineColor","red");
                break;
        }
        return result;
    }
}
