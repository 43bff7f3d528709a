/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.CssLayout;

/** The CSS layout (XML "cssLayout") over a Vaadin CssLayout: its children in order, placed by the style sheets. */
public class WebCssLayout extends WebAbstractOrderedContainer<com.vaadin.ui.CssLayout> implements CssLayout {

    public WebCssLayout() {
        component = new com.vaadin.ui.CssLayout();
    }

    @Override
    protected void addToComposition(com.vaadin.ui.Component vComponent, int index) {
        component.addComponent(vComponent, index);
    }
}
