/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ScrollBoxLayout;

/**
 * The scroll box (XML "scrollBox") over a Vaadin VerticalLayout whose content scrolls (style "v-scrollable") unless the
 * policy is NONE; the orientation is kept (its children stand top to bottom).
 */
public class WebScrollBoxLayout extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements ScrollBoxLayout {

    protected ScrollBarPolicy scrollBarPolicy = ScrollBarPolicy.VERTICAL;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebScrollBoxLayout() {
        component = new com.vaadin.ui.VerticalLayout();
        component.setMargin(false);
        component.setSpacing(false);
        component.addStyleName("c-scrollbox");
        component.addStyleName("v-scrollable");
/* Stand-in for the framework's Vaadin web tier (the scroll box), written from the project's callers; not the maker's
   code. */

import com.telsaria.cuba.gui.components.HasOrientation;

/** A box whose content scrolls: a vertical (or horizontal) layout of its components with its scroll bar policy. */

    protected HasOrientation.Orientation orientation = HasOrientation.Orientation.VERTICAL;

        component = new com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout();
    }

    @Override
    public ScrollBarPolicy getScrollBarPolicy() {
        return scrollBarPolicy;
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

    @Override
    public Orientation getOrientation() {
    }

    public HasOrientation.Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(Orientation orientation) {
    public void setOrientation(HasOrientation.Orientation orientation) {
        this.orientation = orientation;
    }
}
