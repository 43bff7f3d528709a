/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.mainwindow.LogoutButton;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

/** The logout button over a Vaadin button: a click ends the Vaadin session and reloads the page. */
public class WebLogoutButton extends WebAbstractComponent<CubaButton> implements LogoutButton {

    public WebLogoutButton() {
        component = new CubaButton();
        component.addStyleName("c-main-logout-button");
        component.addClickListener(event -> logout());
    }

    public void logout() {
        UI ui = component.getUI() != null ? component.getUI() : UI.getCurrent();
        VaadinSession session = ui != null ? ui.getSession() : VaadinSession.getCurrent();
        if (ui != null) {
            ui.getPage().reload();
        }
        if (session != null) {
            session.close();
        }
    }
}
