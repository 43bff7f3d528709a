/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.EventObject;
import java.util.function.Consumer;

/** A layout that tells of clicks on it. */
public interface LayoutClickNotifier {

    void addLayoutClickListener(Consumer<LayoutClickEvent> listener);

    class LayoutClickEvent extends EventObject {
        private final Component childComponent;

        public LayoutClickEvent(Component source, Component childComponent) {
            super(source);
            this.childComponent = childComponent;
        }

        /** The clicked component: the child of the layout the click landed in. */
        public Component getClickedComponent() {
            return childComponent;
        }
    }
}
