/*
 * Variant of the process frame that rebuilds the diagram whenever the card's refuseEnabled
 * property changes.
 */
package com.telsaria.thesis.web.ui.common.bpmn;

import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.vaadin.ui.ComponentContainer;

import java.util.Map;

public class TaskProcessVisualizationFrame extends ProcessVisualizationFrame {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        cardDs.addItemPropertyChangeListener(e -> {
            if(e.getProperty().equals("refuseEnabled"))
                repaint();
        });
    }

    /**
     * Removes the current diagram, then shows a new one for the process taken from the current
     * card instead of the init parameters.
     */
    protected void repaint() {
        ComponentContainer container = WebComponentsHelper.unwrap(bpmnContainer);
        container.removeComponent(lastBpmnDiagram);
        showVisualization(cardDs.getItem().getProc());
    }
}
