/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn;

import com.vaadin.bpmn.entities.Arc;
import com.vaadin.bpmn.entities.BpmnUser;
import com.vaadin.bpmn.entities.Node;
import com.vaadin.bpmn.client.NodeType;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The process diagram component: shows a repository's nodes and arcs in the roles' lanes. Drawn on the server: the
 * lanes (one a user of a role, {@code lineSize} high, stacked in the roles' order, captioned with the role and user)
 * and the arcs as SVG, each node a label at its position (its center), styled by its styles; a click on a node is
 * told to the listeners.
 */
public class BpmnDiagram<N extends Node, A extends Arc> extends CustomComponent {

    /** The width of the lanes' captions left of the nodes. */
    protected static final int CAPTIONS_WIDTH = 160;

    protected final AbsoluteLayout canvas = new AbsoluteLayout();
    protected final Map<com.vaadin.ui.Component, N> nodeLabels = new HashMap<>();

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

    public BpmnDiagram() {
        setCompositionRoot(canvas);
        setSizeUndefined();
        canvas.addLayoutClickListener(e -> {
            N node = nodeLabels.get(e.getChildComponent());
            if (node != null) {
                nodeClicked(node);
            }
        });
    }

    /** Draws the repository's nodes and arcs in the lanes anew. */
    public void refreshDiagram() {
        canvas.removeAllComponents();
        nodeLabels.clear();
        List<N> nodes = repository == null ? Collections.emptyList() : repository.getNodes();
        int height = 0;
        StringBuilder svg = new StringBuilder();
        for (Map.Entry<String, List<BpmnUser>> role : roles.entrySet()) {
            for (BpmnUser user : role.getValue()) {
                int size = Math.max(user.getLineSize(), 40);
                String fill = user.getStyle() != null ? "#fff6d8" : height / 5 % 2 == 0 ? "#f7f9fc" : "#ffffff";
                svg.append(String.format("<rect x='0' y='%d' width='100%%' height='%d' fill='%s' stroke='#c8d0da'/>",
                        height, size, fill));
                svg.append(String.format("<text x='8' y='%d' font-size='13' font-weight='bold' fill='#333'>%s</text>",
                        height + size / 2 - 4, escape(role.getKey())));
                svg.append(String.format("<text x='8' y='%d' font-size='12' fill='#555'>%s</text>",
                        height + size / 2 + 12, escape(user.getName())));
                height += size;
            }
        }
        int width = CAPTIONS_WIDTH + canvasWidth;
        for (N node : nodes) {
            width = Math.max(width, CAPTIONS_WIDTH + node.getX() + 100);
            height = Math.max(height, node.getY() + 50);
            for (A arc : repository.getOutArcs(node)) {
                N head = repository.getHead(arc);
                if (head != null) {
                    appendArc(svg, arc, node, head);
                }
            }
        }
        Label background = new Label(String.format("<svg xmlns='http://www.w3.org/2000/svg' width='%d' height='%d'>"
                + "<defs><marker id='bpmn-arrow' markerWidth='10' markerHeight='8' refX='9' refY='4' orient='auto'>"
                + "<path d='M0,0 L10,4 L0,8 z' fill='#5a6b7d'/></marker></defs>%s</svg>", width, height, svg),
                ContentMode.HTML);
        canvas.setWidth(width, Unit.PIXELS);
        canvas.setHeight(height, Unit.PIXELS);
        canvas.addComponent(background, "left: 0px; top: 0px;");
        for (N node : nodes) {
            Label label = new Label(nodeHtml(node), ContentMode.HTML);
            label.setWidthUndefined();
            for (String style : node.getStyles()) {
                label.addStyleName(style);
            }
            int[] size = nodeSize(node);
            canvas.addComponent(label, String.format("left: %dpx; top: %dpx;",
                    CAPTIONS_WIDTH + node.getX() - size[0] / 2, node.getY() - size[1] / 2));
            nodeLabels.put(label, node);
        }
        markAsDirty();
    }

    protected void appendArc(StringBuilder svg, A arc, N tail, N head) {
        int x1 = CAPTIONS_WIDTH + tail.getX();
        int x2 = CAPTIONS_WIDTH + head.getX();
        int y1 = tail.getY();
        int y2 = head.getY();
        int dx = x2 >= x1 ? 1 : -1;
        x1 += dx * nodeSize(tail)[0] / 2;
        x2 -= dx * nodeSize(head)[0] / 2;
        int middle = (x1 + x2) / 2;
        svg.append(String.format("<path d='M%d,%d H%d V%d H%d' fill='none' stroke='#5a6b7d' stroke-width='1.5' "
                + "marker-end='url(#bpmn-arrow)'/>", x1, y1, middle, y2, x2));
        if (arc.getLabel() != null && !arc.getLabel().isEmpty()) {
            svg.append(String.format("<text x='%d' y='%d' font-size='11' fill='#333' text-anchor='middle'>%s</text>",
                    middle, Math.min(y1, y2) - 6, escape(arc.getLabel())));
        }
    }

    /** The node's width and height on the diagram. */
    protected int[] nodeSize(N node) {
        NodeType type = node.getNodeType() == null ? NodeType.SIMPLE : node.getNodeType();
        switch (type) {
            case START:
            case END:
                return new int[]{30, 30};
            case DECISION:
                return new int[]{40, 40};
            case FORK:
            case JOIN:
                return new int[]{10, 50};
            default:
                return new int[]{150, 50};
        }
    }

    protected String nodeHtml(N node) {
        int[] size = nodeSize(node);
        List<String> styles = node.getStyles();
        boolean active = styles.contains("thesis-bpmn-state-active");
        boolean history = styles.contains("thesis-bpmn-element-history");
        String border = (node.equals(focusedNode) ? "3px " : "1px ")
                + (styles.contains("thesis-bpmn-element-expandable") ? "dashed " : "solid ")
                + (active ? "#d48806" : history ? "#8c8c8c" : "#3d7cc9");
        String fill = active ? "#ffe7a8" : history ? "#ececec" : "#ffffff";
        NodeType type = node.getNodeType() == null ? NodeType.SIMPLE : node.getNodeType();
        String shape;
        switch (type) {
            case START:
            case END:
                shape = "border-radius: 50%;" + (type == NodeType.END ? " border-width: 3px;" : "");
                break;
            case DECISION:
                shape = "transform: rotate(45deg) scale(0.72);";
                break;
            case FORK:
            case JOIN:
                shape = "background: #5a6b7d;";
                break;
            default:
                shape = "border-radius: 6px; display: flex; align-items: center; justify-content: center;"
                        + " text-align: center; font-size: 12px; overflow: hidden; cursor: pointer;";
        }
        String text = type == NodeType.SIMPLE && node.getLabel() != null ? escape(node.getLabel()) : "";
        String title = node.getLabel() == null ? "" : escape(node.getLabel());
        return String.format("<div title='%s' style='box-sizing: border-box; width: %dpx; height: %dpx; border: %s;"
                + " background: %s; %s'>%s</div>", title, size[0], size[1], border, fill, shape, text);
    }

    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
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
