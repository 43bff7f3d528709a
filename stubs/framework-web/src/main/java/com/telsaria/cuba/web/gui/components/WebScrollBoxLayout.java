/* Stand-in for the framework's Vaadin web tier (the scroll box), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.HasOrientation;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;

/** A box whose content scrolls: a vertical (or horizontal) layout of its components with its scroll bar policy. */
public class WebScrollBoxLayout extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements ScrollBoxLayout {

    protected ScrollBarPolicy scrollBarPolicy = ScrollBarPolicy.VERTICAL;
    protected HasOrientation.Orientation orientation = HasOrientation.Orientation.VERTICAL;

    public WebScrollBoxLayout() {
        component = new com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout();
        component.setMargin(false);
        component.setSpacing(false);
    }

    @Override
    public ScrollBarPolicy getScrollBarPolicy() {
        return scrollBarPolicy;
    }

    @Override
    public void setScrollBarPolicy(ScrollBarPolicy scrollBarPolicy) {
        this.scrollBarPolicy = scrollBarPolicy;
    }

    @Override
    public HasOrientation.Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(HasOrientation.Orientation orientation) {
        this.orientation = orientation;
    }
}
