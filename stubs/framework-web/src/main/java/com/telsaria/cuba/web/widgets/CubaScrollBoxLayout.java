/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Panel;

/** The Vaadin panel of the framework's scroll boxes: its content scrolls. */
public class CubaScrollBoxLayout extends Panel {

    protected final CssLayout content = new CssLayout();

    public CubaScrollBoxLayout() {
        setContent(content);
    }

    public void addComponent(Component component) {
        content.addComponent(component);
    }

    public void removeComponent(Component component) {
        content.removeComponent(component);
    }
}
