/* Stand-in for the framework's drag-and-drop layouts add-on (web tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.dragdroplayouts.interfaces;

import com.vaadin.ui.Component;

/** Which children of a drag-and-drop layout can be dragged. */
@FunctionalInterface
public interface DragFilter {

    boolean isDraggable(Component component);
}
