/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HtmlAttributes;
import com.telsaria.cuba.web.AppUI;
import com.vaadin.ui.JavaScript;

import java.util.UUID;


/**
 * Applies inline CSS to the component's element through JavaScript run in the browser; the UI keeps it and sends it
 * again when a reload of the page (a kept UI) paints the elements anew.
 */
@org.springframework.stereotype.Component(HtmlAttributes.NAME)
public class WebHtmlAttributes implements HtmlAttributes {

    @Override
    public void applyCss(Component component, String css) {
        com.vaadin.ui.Component vComponent = WebComponentsHelper.unwrap(component);
        if (vComponent.getId() == null) {
            vComponent.setId("c-" + UUID.randomUUID());
        }
        AppUI.getCurrent().getAppliedCss().merge(vComponent, css, (kept, added) -> kept + ";" + added);
        execute(vComponent, css);
    }

    public static void execute(com.vaadin.ui.Component vComponent, String css) {
        JavaScript.getCurrent().execute("(function(e){if(e){e.style.cssText+=" + quote(css) + ";}})"
                + "(document.getElementById(" + quote(vComponent.getId()) + "));");
    }

    protected static String quote(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
