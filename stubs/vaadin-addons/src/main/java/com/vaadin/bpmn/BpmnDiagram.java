/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn;

import com.vaadin.bpmn.entities.Arc;
import com.vaadin.bpmn.entities.BpmnUser;
import com.vaadin.bpmn.entities.Node;
import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** The process diagram component: shows a repository's nodes and arcs in the roles' lanes. */
public class BpmnDiagram<N extends Node, A extends Arc> extends AbstractComponent {

    protected BpmnRepository<N, A> repository;
    protected String language;
    protected Map<String, List<BpmnUser>> roles = Collections.emptyMap();
    protected int canvasWidth;
    protected N focusedNode;
    protected final List<NodeClickListener> nodeClickListeners = new ArrayList<>();

    public void setRepository(BpmnRepository<N, A> repository) {
        this.repository = repository;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRoles(Map<String, List<BpmnUser>> roles) {
        this.roles = roles;
    }

    public Map<String, List<BpmnUser>> getRoles() {
        return roles;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void focusOn(N node) {
        this.focusedNode = node;
    }

    public void refreshDiagram() {
        markAsDirty();
    }

    public void addListener(NodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** Tells the listeners a node was clicked. */
    public void nodeClicked(N node) {
        NodeClickEvent event = new NodeClickEvent(this, node);
        for (NodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.nodeClick(event);
        }
    }

    public interface NodeClickListener extends java.io.Serializable {
        void nodeClick(NodeClickEvent event);
    }

    public static class NodeClickEvent extends EventObject {
        private final Node node;

        public NodeClickEvent(BpmnDiagram<?, ?> source, Node node) {
            super(source);
            this.node = node;
        }

        @SuppressWarnings("unchecked")
        public <T extends Node> T getNode() {
            return (T) node;
        }
    }
}
