/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.mainwindow.FtsField;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.TextField;

/** The full-text search field over a Vaadin text field and button: the button runs the search launcher. */
public class WebFtsField extends WebAbstractComponent<CssLayout> implements FtsField {

    protected TextField searchField;
    protected CubaButton searchBtn;

    public WebFtsField() {
        component = new CssLayout();
        component.setPrimaryStyleName("c-fts-field");
        searchField = new TextField();
        searchBtn = new CubaButton();
        searchBtn.addClickListener(event -> openSearchWindow());
        component.addComponents(searchField, searchBtn);
    }

    public void openSearchWindow() {
        FtsSearchLauncher searchLauncher = (FtsSearchLauncher) beanLocator.get(FtsSearchLauncher.NAME);
        searchLauncher.search(ComponentsHelper.getWindowNN(this).getFrameOwner(), searchField.getValue());
    }
}
