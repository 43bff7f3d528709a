/*
 * Exposes the currency field's raw-value conversion through the CanConvertToModel interface.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.web.gui.components.WebCurrencyField;

public class ThesisWebCurrencyField<V extends Number> extends WebCurrencyField<V> implements CanConvertToModel<V> {

    @Override
    public V convertToModel(String componentRawValue) throws ConversionException {
        return super.convertToModel(componentRawValue);
    }
}
