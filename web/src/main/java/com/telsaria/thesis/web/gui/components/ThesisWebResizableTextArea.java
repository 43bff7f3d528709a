package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.web.gui.components.WebResizableTextArea;

/**
 * Text area of the project's screens: the text typed can be converted to the field's value on request.
 */
public class ThesisWebResizableTextArea<V> extends WebResizableTextArea<V> implements CanConvertToModel<V> {

    @Override
    public V convertToModel(String componentRawValue) throws ConversionException {
        return super.convertToModel(componentRawValue);
    }
}
