/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.web.widgets.CubaGroupBox;

/**
 * A captioned group box over the framework's Vaadin group box (a panel) with a vertical layout as
 * its content; a collapsable box collapsed hides its content until it is expanded again.
 */
public class WebGroupBox extends WebAbstractOrderedContainer<CubaGroupBox> implements GroupBoxLayout {

    protected final com.vaadin.ui.VerticalLayout content = new com.vaadin.ui.VerticalLayout();
    protected boolean expanded = true;
    protected boolean collapsable;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebGroupBox() {
        component = new CubaGroupBox();
        content.setMargin(true);
        content.setSpacing(false);
        component.setContent(content);
    }

    @Override
    protected com.vaadin.ui.ComponentContainer getCompositionLayout() {
        return content;
    }

    @Override
    protected void addToComposition(com.vaadin.ui.Component vComponent, int index) {
        content.addComponent(vComponent, index);
    }

    @Override
    public void expand(Component childComponent) {
        WebComponentsHelper.expand(content, WebComponentsHelper.getComposition(childComponent), "", "");
    }

    @Override
    public void setSpacing(boolean enabled) {
        content.setSpacing(enabled);
    }

    @Override
    public boolean getSpacing() {
        return content.isSpacing();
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
        content.setVisible(expanded);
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
