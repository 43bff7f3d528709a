/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.CheckBox;

/** A yes/no field over a Vaadin check box, unchecked (false) at first; a null value shows unchecked. */
public class WebCheckBox extends WebAbstractField<com.vaadin.ui.CheckBox, Boolean> implements CheckBox {

    public WebCheckBox() {
        component = new com.telsaria.cuba.web.widgets.CubaCheckBox();
        component.addValueChangeListener(e -> setValueFromPresentation(e.getValue()));
        internalValue = Boolean.FALSE;
    }

    @Override
    protected void setValueToPresentation(Boolean value) {
        component.setValue(Boolean.TRUE.equals(value));
    }
}
