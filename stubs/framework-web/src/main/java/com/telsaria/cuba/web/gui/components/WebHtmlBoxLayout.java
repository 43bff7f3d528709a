/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HtmlBoxLayout;

/** An HTML box over a Vaadin CustomLayout: each child sits at the template location named by its id. */
public class WebHtmlBoxLayout extends WebAbstractOrderedContainer<com.vaadin.ui.CustomLayout> implements HtmlBoxLayout {

    public WebHtmlBoxLayout() {
        component = new com.vaadin.ui.CustomLayout();
    }

    @Override
    public String getTemplateName() {
        return component.getTemplateName();
    }

    @Override
    public void setTemplateName(String templateName) {
        component.setTemplateName(templateName);
    }

    /** Each child sits at the template location named by its id. */
    @Override
    protected void addToComposition(com.vaadin.ui.Component vComponent, int index) {
        for (Component c : ownComponents) {
            if (WebComponentsHelper.getComposition(c) == vComponent) {
                component.addComponent(vComponent, c.getId());
            }
        }
    }
}
