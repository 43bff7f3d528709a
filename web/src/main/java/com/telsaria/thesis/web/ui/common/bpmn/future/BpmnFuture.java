/*
 * Groups the nodes and arcs of one part of a BPMN diagram together with the nodes that act as its
 * roots, and links groups into a tree through parent and child references. Callers fill a group
 * through the add methods. setParentFuture is the only method that links two groups; it also
 * registers this group in the parent's child list, so the two sides of the link stay in step.
 */
package com.telsaria.thesis.web.ui.common.bpmn.future;

import com.google.common.collect.Iterables;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNodeWithFuture;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BpmnFuture {
    protected List<ThesisNode> nodes = new LinkedList<>();
    protected List<ThesisArc> arcs = new LinkedList<>();
    protected BpmnFuture parentFuture;
    protected List<BpmnFuture> childFutures = new LinkedList<>();
    /**
     * Kept in a HashSet, so roots have no order and adding the same root twice keeps one entry.
     */
    protected Set<ThesisNodeWithFuture> roots = new HashSet<>();

    /**
     * Resets only nodes, arcs and children; the roots and the parent link are left as they are, so
     * hasRoot and getParentFuture answer as before.
     */
    public void clear() {
        nodes = new LinkedList<>();
        arcs = new LinkedList<>();
        childFutures = new LinkedList<>();
    }

    public boolean isRoot(ThesisNodeWithFuture root) {
        return roots.contains(root);
    }

    public boolean hasRoot() {
        return !roots.isEmpty();
    }

    public ThesisNodeWithFuture getAnyRoot() {
        // A HashSet gives no order, so which root comes back is unspecified; null when no root has
        // been added.
        return Iterables.getFirst(roots, null);
    }

    public void addRoot(ThesisNodeWithFuture root) {
        this.roots.add(root);
    }

    public void addNode(ThesisNode node) {
        this.nodes.add(node);
    }

    public void addArc(ThesisArc arc) {
        this.arcs.add(arc);
    }

    public void addChildFuture(BpmnFuture future) {
        this.childFutures.add(future);
    }

    public List<ThesisNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<ThesisNode> nodes) {
        this.nodes = nodes;
    }

    public List<ThesisArc> getArcs() {
        return arcs;
    }

    public void setArcs(List<ThesisArc> arcs) {
        this.arcs = arcs;
    }

    public BpmnFuture getParentFuture() {
        return parentFuture;
    }

    /**
     * The parent must not be null, because addChildFuture is called on it; each call appends this
     * group to that parent's child list.
     */
    public void setParentFuture(BpmnFuture parentFuture) {
        this.parentFuture = parentFuture;
        parentFuture.addChildFuture(this);
    }

    public List<BpmnFuture> getChildFutures() {
        return childFutures;
    }
}
