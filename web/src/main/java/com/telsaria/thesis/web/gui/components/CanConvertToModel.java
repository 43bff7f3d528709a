/*
 * A value holder that can parse a string into its model value, throwing ConversionException when
 * it cannot.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.data.ConversionException;

public interface CanConvertToModel<V> extends HasValue<V> {
    V convertToModel(String stringRepresentation) throws ConversionException;
}
