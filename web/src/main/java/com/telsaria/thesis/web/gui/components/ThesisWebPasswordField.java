/*
 * Implements CanConvertToModel for the password field by delegating raw text conversion to the
 * inherited convertToModel, which may throw ConversionException.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.data.ConversionException;
import com.telsaria.cuba.web.gui.components.WebPasswordField;

public class ThesisWebPasswordField extends WebPasswordField implements CanConvertToModel<String> {

    @Override
    public String convertToModel(String componentRawValue) throws ConversionException {
        return super.convertToModel(componentRawValue);
    }
}
