/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;

/** Reaches the Vaadin components under the framework's components. */
public final class WebComponentsHelper {

    private WebComponentsHelper() {
    }

    /** The Vaadin component a framework component is built on. */
    @SuppressWarnings("unchecked")
    public static <T extends com.vaadin.ui.Component> T unwrap(Component component) {
        return component == null ? null : (T) component.unwrap(com.vaadin.ui.Component.class);
    }

    @SuppressWarnings("unchecked")
    public static <T extends com.vaadin.ui.Component> T getComposition(Component component) {
        if (component instanceof Component.Wrapper
                && ((Component.Wrapper) component).getComposition() instanceof com.vaadin.ui.Component) {
            return (T) ((Component.Wrapper) component).getComposition();
        }
        // a frame's composition is its in-memory frame: the Vaadin component that shows it
        return unwrap(component);
    }

    public static boolean isComponentVisibleToClient(com.vaadin.ui.Component component) {
        for (com.vaadin.ui.Component c = component; c != null; c = c.getParent()) {
            if (!c.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** Gives a child the rest of an ordered layout's space. */
    public static void expand(com.vaadin.ui.AbstractOrderedLayout layout, com.vaadin.ui.Component component,
                              String height, String width) {
        if (height == null || height.isEmpty()) {
            component.setHeight(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        } else {
            component.setHeight(height);
        }
        if (width == null || width.isEmpty()) {
            component.setWidth(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        } else {
            component.setWidth(width);
        }
        layout.setExpandRatio(component, 1);
    }
}
