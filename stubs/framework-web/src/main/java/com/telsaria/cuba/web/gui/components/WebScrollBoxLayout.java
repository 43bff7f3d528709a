/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ScrollBoxLayout;

/**
 * The scroll box (XML "scrollBox") over the framework's CubaScrollBoxLayout, a Vaadin VerticalLayout whose content scrolls (style "v-scrollable") unless the
 * policy is NONE; the orientation is kept (its children stand top to bottom).
 */
public class WebScrollBoxLayout extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements ScrollBoxLayout {

    protected ScrollBarPolicy scrollBarPolicy = ScrollBarPolicy.VERTICAL;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebScrollBoxLayout() {
        component = new com.telsaria.cuba.web.widgets.CubaScrollBoxLayout();
    }

    @Override
    public void setScrollBarPolicy(ScrollBarPolicy scrollBarPolicy) {
        this.scrollBarPolicy = scrollBarPolicy;
        if (scrollBarPolicy == ScrollBarPolicy.NONE) {
            component.removeStyleName("v-scrollable");
        } else {
            component.addStyleName("v-scrollable");
        }
    }

    /** A style given to the box keeps its own ones, so it still scrolls. */
    @Override
    public void setStyleName(String styleName) {
        super.setStyleName(styleName);
        component.addStyleName("c-scrollbox");
        setScrollBarPolicy(scrollBarPolicy);
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
