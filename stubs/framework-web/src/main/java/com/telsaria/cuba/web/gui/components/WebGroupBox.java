/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupBoxLayout;

/**
 * A captioned group box over a Vaadin VerticalLayout; a collapsable box collapsed hides its
 * children until it is expanded again.
 */
public class WebGroupBox extends WebAbstractBox<com.vaadin.ui.VerticalLayout> implements GroupBoxLayout {

    protected boolean expanded = true;
    protected boolean collapsable;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebGroupBox() {
        component = new com.vaadin.ui.VerticalLayout();
        component.setMargin(true);
        component.setSpacing(false);
        component.addStyleName("c-groupbox");
    }

    @Override
    public void add(Component childComponent, int index) {
        super.add(childComponent, index);
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(childComponent);
        if (vComponent != null && !expanded) {
            vComponent.setVisible(false);
        }
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (!expanded && !collapsable) {
            return;
        }
        this.expanded = expanded;
        for (Component c : ownComponents) {
            com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(c);
            if (vComponent != null) {
                vComponent.setVisible(expanded && c.isVisible());
            }
        }
        if (expanded) {
            component.removeStyleName("collapsed");
        } else {
            component.addStyleName("collapsed");
        }
    }

    @Override
    public boolean isCollapsable() {
        return collapsable;
    }

    @Override
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
        if (!collapsable && !expanded) {
            setExpanded(true);
        }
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
