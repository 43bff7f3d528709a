/* Stand-in for the framework's drag-and-drop layouts add-on (web tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.dragdroplayouts;

import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.events.LayoutBoundTransferable;
import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.interfaces.DragFilter;
import com.telsaria.cuba.web.widgets.client.addons.dragdroplayouts.ui.LayoutDragMode;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragSource;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Component;

import java.util.Map;

/**
 * An absolute layout whose children can be dragged (as the drag mode and filter allow) and dropped on it;
 * the drop handler places them.
 */
public class DDAbsoluteLayout extends AbsoluteLayout implements DragSource, DropTarget {

    protected LayoutDragMode dragMode = LayoutDragMode.NONE;
    protected DropHandler dropHandler;
    protected DragFilter dragFilter = component -> true;

    public LayoutDragMode getDragMode() {
        return dragMode;
    }

    public void setDragMode(LayoutDragMode dragMode) {
        this.dragMode = dragMode;
    }

    public void setDragFilter(DragFilter dragFilter) {
        this.dragFilter = dragFilter;
    }

    public void setDropHandler(DropHandler dropHandler) {
        this.dropHandler = dropHandler;
    }

    @Override
    public DropHandler getDropHandler() {
        return dropHandler;
    }

    /** Whether the child can be dragged out now. */
    public boolean isDraggable(Component component) {
        return dragMode != LayoutDragMode.NONE && component.getParent() == this && dragFilter.isDraggable(component);
    }

    @Override
    public TargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
        return new TargetDetailsImpl(clientVariables, this);
    }

    @Override
    public Transferable getTransferable(Map<String, Object> rawVariables) {
        return new LayoutBoundTransferable(this, rawVariables);
    }
}
