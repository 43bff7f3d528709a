/*
 * Converts the nodes and arcs of a BPMN repository into DesignElement objects, runs a
 * LayoutProcessor over them and writes the computed coordinates back onto the nodes. The first
 * pass builds two maps that link each Node and its DesignElement in both directions. The second
 * pass uses them to turn arc endpoints into element inputs and outputs. Role priorities given to
 * the constructor steer each layout. getRoles reads role widths from the processor that the last
 * layout call created.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.thesis.core.layoutprocessor.ActivityType;
import com.telsaria.thesis.core.layoutprocessor.DesignElement;
import com.telsaria.thesis.core.layoutprocessor.LayoutProcessor;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.roles.BpmnVisualizationUser;
import com.vaadin.bpmn.BpmnRepository;
import com.vaadin.bpmn.client.NodeType;
import com.vaadin.bpmn.entities.Arc;
import com.vaadin.bpmn.entities.Node;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

public class BpmnLayoutEngine {
    protected LayoutProcessor layoutProcessor;
    /**
     * Passed to each new processor as predefinedRolePriorities; the constructor stores the
     * caller's map by reference.
     */
    protected Map<Object, Integer> roles;

    public BpmnLayoutEngine(Map<Object, Integer> roles) {
        this.roles = roles;
    }

    public LayoutProcessor getLayoutProcessor() {
        return layoutProcessor;
    }

    public void setLayoutProcessor(LayoutProcessor layoutProcessor) {
        this.layoutProcessor = layoutProcessor;
    }

    /**
     * Each call replaces layoutProcessor with a fresh instance and returns the processor's total
     * area.
     */
    public Dimension layout(BpmnRepository<Node, Arc> repository) {
        Map<DesignElement, Node> designElementMap = new HashMap<>();
        Map<Node, DesignElement> designElementNodeProxyMap = new HashMap<>();

        for (Node node : repository.getNodes()) {
            // Nodes without a role are grouped under "UNDEFINED", so every element has a role.
            DesignElement designElement = new DesignElement(node.getId(), node.getRole() != null ? node.getRole() : "UNDEFINED");
            designElementMap.put(designElement, node);
            designElementNodeProxyMap.put(node, designElement);
            // Start and end events get their activity type and a fixed x of 64; other nodes keep
            // the element's default type.
            if (node.getNodeType() == NodeType.START) {
                designElement.activityType = ActivityType.START;
                designElement.x = 64;
            } else if (node.getNodeType() == NodeType.END) {
                designElement.activityType = ActivityType.FINISH;
                designElement.x = 64;
            }
        }

        for (Map.Entry<DesignElement, Node> entry : designElementMap.entrySet()) {
            DesignElement designElement = entry.getKey();
            Node node = entry.getValue();
            // An arc from node A to node B adds A to B's inputs here and B to A's outputs below,
            // so every arc is recorded on both ends.
            for (Arc arc : repository.getInArcs(node)) {
                designElement.inputs.add(designElementNodeProxyMap.get(repository.getTail(arc)));
            }
            for (Arc arc : repository.getOutArcs(node)) {
                designElement.outputs.add(designElementNodeProxyMap.get(repository.getHead(arc)));
            }
        }

        layoutProcessor = new LayoutProcessor(designElementMap.keySet());
        layoutProcessor.useRolePriorities = true;
        layoutProcessor.conflictResolveStrategy = false;
        layoutProcessor.predefinedRolePriorities = roles;
        layoutProcessor.setParameters(40, 100, 85, 240, 100);

        layoutProcessor.processLayout();

        // the layout processor works with swapped axes
        for (Map.Entry<DesignElement, Node> entry : designElementMap.entrySet()) {
            Node node = entry.getValue();
            node.setX(entry.getKey().yCoordinate);
            node.setY(entry.getKey().xCoordinate);
        }

        return layoutProcessor.getTotalSquare();
    }

    public Map<BpmnVisualizationUser, Integer> getRoles() {
        // Reads widths from the processor of the latest layout call or setLayoutProcessor; before
        // either, layoutProcessor is null and this throws NullPointerException.
        return (Map) layoutProcessor.getRoleWidths();
    }
}
