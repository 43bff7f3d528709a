/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.mainwindow.NewWindowButton;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.vaadin.ui.UI;

/** The main window's new-window button (XML "newWindowButton") over a Vaadin button: a click opens the web client's page in a new browser window. */
public class WebNewWindowButton extends WebAbstractComponent<CubaButton> implements NewWindowButton {

    public WebNewWindowButton() {
        component = new CubaButton();
        component.addStyleName("c-newwindow-button");
        component.addClickListener(event -> {
            UI ui = component.getUI() != null ? component.getUI() : UI.getCurrent();
            if (ui != null) {
                ui.getPage().open(ui.getPage().getLocation().toString(), "_blank");
            }
        });
    }
}
