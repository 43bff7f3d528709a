/*
 * Implements CanConvertToModel by delegating to the inherited convertToModel, turning raw masked
 * text into a value of type V or throwing ConversionException.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.web.gui.components.WebMaskedField;

public class ThesisWebMaskedField<V> extends WebMaskedField<V> implements CanConvertToModel<V> {
    @Override
    public V convertToModel(String componentRawValue) throws ConversionException {
        return super.convertToModel(componentRawValue);
    }

}
