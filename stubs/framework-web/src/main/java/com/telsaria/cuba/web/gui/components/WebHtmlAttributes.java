/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HtmlAttributes;
import com.vaadin.ui.JavaScript;

import java.util.UUID;


/** Applies inline CSS to the component's element through JavaScript run in the browser. */
@org.springframework.stereotype.Component(HtmlAttributes.NAME)
public class WebHtmlAttributes implements HtmlAttributes {

    @Override
    public void applyCss(Component component, String css) {
        com.vaadin.ui.Component vComponent = WebComponentsHelper.unwrap(component);
        if (vComponent.getId() == null) {
            vComponent.setId("c-" + UUID.randomUUID());
        }
        JavaScript.getCurrent().execute("(function(e){if(e){e.style.cssText+=" + quote(css) + ";}})"
                + "(document.getElementById(" + quote(vComponent.getId()) + "));");
    }

    protected String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
