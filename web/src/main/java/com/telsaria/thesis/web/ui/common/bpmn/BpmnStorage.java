/*
 * Contract for a BPMN graph store that adds and removes nodes and arcs and lists each node's
 * incoming and outgoing arcs.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.vaadin.bpmn.entities.Arc;
import com.vaadin.bpmn.entities.Node;

import java.util.Collection;

public interface BpmnStorage<N extends Node, A extends Arc> {

    void addNode(N node);

    void addArc(A arc);

    void removeNode(N node);

    void removeArc(A arc);

    Collection<A> getOutArcs(N node);

    Collection<A> getInArcs(N node);
}
