/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.SearchPickerField;
import com.telsaria.cuba.web.widgets.CubaPickerField;
import com.telsaria.cuba.web.widgets.CubaSearchSelectPickerField;

/** A search picker over the Vaadin search picker: options found by the text typed, and the action buttons. */
public class WebSearchPickerField<V extends Entity> extends WebLookupPickerField<V> implements SearchPickerField<V> {

    protected int minSearchStringLength;
    protected Mode mode = Mode.CASE_SENSITIVE;

    @Override
    protected CubaPickerField<V> createComponent() {
        return new CubaSearchSelectPickerField<>();
    }

    @Override
    public CubaSearchSelectPickerField<V> getComponent() {
        return (CubaSearchSelectPickerField<V>) component;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
