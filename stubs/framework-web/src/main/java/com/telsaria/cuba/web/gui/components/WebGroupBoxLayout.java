/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.GroupBoxLayout;

/**
 * A captioned box over a Vaadin vertical layout (the caption is the layout's); collapsing it hides its children.
 */
public class WebGroupBoxLayout extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements GroupBoxLayout {

    protected boolean expanded = true;
    protected boolean collapsable;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebGroupBoxLayout() {
        component = new com.vaadin.ui.VerticalLayout();
        component.setMargin(false);
        component.setSpacing(false);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (com.vaadin.ui.Component c : component) {
            c.setVisible(expanded);
        }
    }

    @Override
    public boolean isCollapsable() {
        return collapsable;
    }

    @Override
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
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
