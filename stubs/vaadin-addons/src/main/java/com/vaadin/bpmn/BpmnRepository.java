/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn;

import com.vaadin.bpmn.entities.Arc;
import com.vaadin.bpmn.entities.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/** The nodes and arcs of a process diagram; subclasses store them and report changes to the listeners. */
public abstract class BpmnRepository<N extends Node, A extends Arc> implements java.io.Serializable {

    protected final List<Consumer<Object>> changeListeners = new ArrayList<>();

    public abstract void addNode(N node);

    public abstract void addArc(A arc);

    public abstract void removeNode(N node);

    public abstract void removeArc(A arc);

    public abstract Collection<A> getOutArcs(N node);

    public abstract Collection<A> getInArcs(N node);

    public abstract N getTail(A arc);

    public abstract N getHead(A arc);

    public abstract List<N> getNodes();

    public abstract N getNodeById(String id);

    protected void fire(Object element) {
        for (Consumer<Object> l : new ArrayList<>(changeListeners)) {
            l.accept(element);
        }
    }

    protected void nodeAdded(N node) {
        fire(node);
    }

    protected void arcAdded(A arc) {
        fire(arc);
    }

    protected void nodeRemoved(N node) {
        fire(node);
    }

    protected void arcRemoved(A arc) {
        fire(arc);
    }
}
