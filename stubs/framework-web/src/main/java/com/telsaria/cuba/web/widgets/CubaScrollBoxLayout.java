/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin layout of the framework's scroll boxes: a vertical layout whose content scrolls. */
public class CubaScrollBoxLayout extends com.vaadin.ui.VerticalLayout {

    public CubaScrollBoxLayout() {
        setMargin(false);
        setSpacing(false);
        addStyleName("c-scrollbox");
        addStyleName("v-scrollable");
    }
}
