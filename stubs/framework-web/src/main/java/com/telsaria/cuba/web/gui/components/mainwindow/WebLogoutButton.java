/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.mainwindow.LogoutButton;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.widgets.CubaButton;

/** The logout button over a Vaadin button: a click logs the App out, whose UIs then show the login window. */
public class WebLogoutButton extends WebAbstractComponent<CubaButton> implements LogoutButton {

    public WebLogoutButton() {
        component = new CubaButton();
        component.addStyleName("c-main-logout-button");
        component.addClickListener(event -> logout());
    }

    public void logout() {
        App.getInstance().logout();
    }
}
