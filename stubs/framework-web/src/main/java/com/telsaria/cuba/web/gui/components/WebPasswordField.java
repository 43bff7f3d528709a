/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.PasswordField;

/** A password field over the Vaadin password field. */
public class WebPasswordField extends WebAbstractTextField<com.vaadin.ui.PasswordField, String> implements PasswordField {

    protected boolean autocomplete;

    public WebPasswordField() {
        component = new com.vaadin.ui.PasswordField();
        initComponent();
    }
}
