/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;


/** A box layout over a Vaadin ordered layout; children are kept in order with their Vaadin components. */
public abstract class WebAbstractBox<T extends com.vaadin.ui.AbstractOrderedLayout> extends WebAbstractOrderedContainer<T>
        implements BoxLayout {

    @Override
    protected void addToComposition(com.vaadin.ui.Component vComponent, int index) {
        component.addComponent(vComponent, index);
    }

    @Override
    public void setSpacing(boolean enabled) {
        component.setSpacing(enabled);
    }

    @Override
    public boolean getSpacing() {
        return component.isSpacing();
    }

    @Override
    public void setMargin(boolean enable) {
        component.setMargin(enable);
    }

    @Override
    public void setMargin(boolean topEnable, boolean rightEnable, boolean bottomEnable, boolean leftEnable) {
        component.setMargin(new com.vaadin.shared.ui.MarginInfo(topEnable, rightEnable, bottomEnable, leftEnable));
    }

    @Override
    public void expand(Component childComponent, String height, String width) {
        WebComponentsHelper.expand(component, WebComponentsHelper.getComposition(childComponent), height, width);
    }

    @Override
    public void expand(Component childComponent) {
        expand(childComponent, "", "");
    }

    @Override
    public boolean isExpanded(Component childComponent) {
        com.vaadin.ui.Component c = WebComponentsHelper.getComposition(childComponent);
        return c != null && component.getExpandRatio(c) > 0;
    }

}
