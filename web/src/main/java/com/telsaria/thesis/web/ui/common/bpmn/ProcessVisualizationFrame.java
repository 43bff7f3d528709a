/*
 * Builds a BPMN diagram of a process and places it in the frame's container. init reads the
 * process from the "proc" parameter and passes it to showVisualization. showVisualization loads
 * and initializes the activity graph and gets a controller prototype bean for the graph, the
 * current card and the process. It connects the controller's callbacks to the diagram, fills the
 * diagram from the controller's repository, then adds it to the container. lastBpmnDiagram keeps
 * the newest diagram so subclasses can remove it.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.nodes.ThesisNode;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.bpmn.BpmnDiagram;
import com.vaadin.bpmn.BpmnRepository;
import com.vaadin.bpmn.entities.Arc;
import com.vaadin.ui.ComponentContainer;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

public class ProcessVisualizationFrame extends AbstractFrame {
    @Inject
    protected ProcessInfoService processInfoService;

    @Inject
    protected Datasource<Card> cardDs;

    @Inject
    protected BoxLayout bpmnContainer;

    /**
     * The lambdas registered in showVisualization read this field when they run, so after a
     * rebuild they act on the newest diagram, not the one they were registered with.
     */
    protected BpmnDiagram<ThesisNode, Arc> lastBpmnDiagram;

    @Override
    public void init(Map<String, Object> params) {
        Proc proc = (Proc) params.get("proc");
        showVisualization(proc);
    }

    protected void showVisualization(Proc proc) {
        ActivitiesGraph activitiesGraph = processInfoService.getActivitiesGraph(proc);
        activitiesGraph.init();
        BpmnController bpmnController = (BpmnController) AppBeans.getPrototype("thesis_BpmnController", new BpmnCreation(activitiesGraph, cardDs.getItem(), proc));
        lastBpmnDiagram = new BpmnDiagram<>();
        // The diagram's language comes from the current user session's locale.
        lastBpmnDiagram.setLanguage(AppBeans.get(UserSessionSource.class).getLocale().getLanguage());
        bpmnController.setRequiredSetRolesLister(roles -> lastBpmnDiagram.setRoles(roles));
        bpmnController.setRequiredSetWidthLister((width) -> lastBpmnDiagram.setCanvasWidth(width));
        bpmnController.setRequiredSetFocus(node -> {
            // Focus requests with a null node are ignored.
            if (node != null) {
                lastBpmnDiagram.focusOn(node);
            }
        });

        BpmnRepository repository = bpmnController.createRepository();
        lastBpmnDiagram.setRepository(repository);
        // The intersection cast makes the lambda Serializable, which Vaadin needs for listeners
        // stored with a serializable UI component.
        lastBpmnDiagram.addListener((BpmnDiagram.NodeClickListener & Serializable) event -> bpmnController.nodeClicked(event.getNode()));

        // Draws the initial content; the update listener is attached afterwards, and later
        // controller requests then redraw through it.
        lastBpmnDiagram.refreshDiagram();

        bpmnController.setDiagramRequiredUpdateListener(() -> {
            lastBpmnDiagram.refreshDiagram();
        });

        // BpmnDiagram is a Vaadin component, so the framework box layout is unwrapped to its
        // Vaadin container before adding it.
        ComponentContainer container = WebComponentsHelper.unwrap(bpmnContainer);
        container.addComponent(lastBpmnDiagram);
    }
}
