/* Stand-in for the framework's drag-and-drop layouts add-on (web tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.dragdroplayouts.events;

import com.vaadin.event.TransferableImpl;
import com.vaadin.ui.Component;

import java.util.Map;

/** What is dragged out of a layout: the dragged child ("component" of the drag's variables) and the layout. */
public class LayoutBoundTransferable extends TransferableImpl {

    public LayoutBoundTransferable(Component sourceComponent, Map<String, Object> rawVariables) {
        super(sourceComponent, rawVariables);
    }

    /** The dragged child of the layout. */
    public Component getComponent() {
        return (Component) getData("component");
    }
}
