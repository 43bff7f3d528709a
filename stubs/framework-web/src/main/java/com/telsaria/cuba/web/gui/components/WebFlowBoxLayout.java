/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.FlowBoxLayout;

/** The flow box (XML "flowBox") over a Vaadin HorizontalLayout: its children stand left to right (no wrapping). */
public class WebFlowBoxLayout extends WebAbstractBox<com.vaadin.ui.HorizontalLayout> implements FlowBoxLayout {

    public WebFlowBoxLayout() {
        component = new com.vaadin.ui.HorizontalLayout();
        component.setMargin(false);
        component.setSpacing(false);
        component.addStyleName("c-flowlayout");
    }
}
