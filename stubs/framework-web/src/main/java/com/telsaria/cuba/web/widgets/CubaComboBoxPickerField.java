/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.AbstractComponent;

/** The Vaadin picker whose field is a combo box of the options (lookup pickers are such pickers). */
public class CubaComboBoxPickerField<T> extends CubaPickerField<T> {

    public CubaComboBoxPickerField() {
        this(new CubaComboBox<T>());
    }

    protected CubaComboBoxPickerField(AbstractComponent field) {
        super(field);
    }

    protected String requiredError;

    /** The message shown when the field is required and empty. */
    public void setRequiredError(String requiredError) {
        this.requiredError = requiredError;
    }
}
