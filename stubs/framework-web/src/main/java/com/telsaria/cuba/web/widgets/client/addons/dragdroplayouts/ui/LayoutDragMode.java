/* Stand-in for the framework's drag-and-drop layouts add-on (web tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.client.addons.dragdroplayouts.ui;

/** How a component is dragged out of a drag-and-drop layout. */
public enum LayoutDragMode {
    /** Not draggable. */
    NONE,
    /** A copy of the component follows the pointer. */
    CLONE,
    /** Only the caption follows the pointer. */
    CAPTION
}
