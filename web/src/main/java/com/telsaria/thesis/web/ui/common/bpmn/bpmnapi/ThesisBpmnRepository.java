/*
 * Keeps a BPMN graph of ThesisNode and ThesisArc objects in two maps keyed by id, and answers the
 * base repository's graph queries from them. Each add takes the next id from one counter shared by
 * nodes and arcs, stores the object, then fires the inherited added callback. Each removal deletes
 * by id and fires the removed callback. Arc lookups by endpoint scan every stored arc, and the
 * list getters return fresh copies.
 */
package com.telsaria.thesis.web.ui.common.bpmn.bpmnapi;

import com.telsaria.thesis.web.ui.common.bpmn.BpmnStorage;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.vaadin.bpmn.BpmnRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThesisBpmnRepository extends BpmnRepository<ThesisNode, ThesisArc> implements BpmnStorage<ThesisNode, ThesisArc> {
    /**
     * Both maps are keyed by the id set in addNode or addArc, so changing an object's id after
     * adding it leaves it under its old key.
     */
    protected Map<String, ThesisArc> arcs = new HashMap<>();
    protected Map<String, ThesisNode> nodes = new HashMap<>();

    /**
     * One counter serves nodes and arcs, so their ids never collide: addNode, addArc, addNode
     * yields "0", "1", "2", and ids freed by removal are not reused.
     */
    protected int idSequence = 0;

    @Override
    public void addNode(ThesisNode thesisNode) {
        thesisNode.setId(getNextId());
        nodes.put(thesisNode.getId(), thesisNode);
        nodeAdded(thesisNode);
    }

    @Override
    public void addArc(ThesisArc thesisArc) {
        thesisArc.setId(getNextId());
        arcs.put(thesisArc.getId(), thesisArc);
        arcAdded(thesisArc);
    }

    @Override
    public void removeNode(ThesisNode thesisNode) {
        nodes.remove(thesisNode.getId());
        nodeRemoved(thesisNode);
    }

    @Override
    public void removeArc(ThesisArc thesisArc) {
        arcs.remove(thesisArc.getId());
        arcRemoved(thesisArc);
    }

    @Override
    public Collection<ThesisArc> getOutArcs(ThesisNode thesisNode) {
        List<ThesisArc> arcList = new ArrayList<>();
        for(ThesisArc thesisArc : this.arcs.values()) {
            // Every stored arc needs a non-null tail, or this comparison throws.
            if(thesisArc.getTail().equals(thesisNode))
                arcList.add(thesisArc);
        }
        return arcList;
    }

    @Override
    public Collection<ThesisArc> getInArcs(ThesisNode thesisNode) {
        List<ThesisArc> arcList = new ArrayList<>();
        for(ThesisArc thesisArc : this.arcs.values()) {
            if(thesisArc.getHead().equals(thesisNode))
                arcList.add(thesisArc);
        }
        return arcList;
    }

    @Override
    public ThesisNode getTail(ThesisArc thesisArc) {
        return thesisArc.getTail();
    }

    @Override
    public List<ThesisNode> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    public List<ThesisArc> getArcs() {
        return new ArrayList<>(arcs.values());
    }

    @Override
    public ThesisNode getHead(ThesisArc thesisArc) {
        return thesisArc.getHead();
    }

    @Override
    public ThesisNode getNodeById(String id) {
        for(ThesisNode thesisNode: nodes.values()) {
            if(thesisNode.getId().equals(id)) return thesisNode;
        }
        return null;
    }

    protected String getNextId() {
        String id = Integer.toString(idSequence);
        idSequence++;
        return id;
    }

}
