/*
 * Wraps a nullable Boolean so it can travel as a primitive card property value.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.value;

/**
 * A card property value sent to the client as a JSON boolean.
 */
public class BooleanPropertyValue implements PrimitivePropertyValue {

    private static final long serialVersionUID = -6090287467926340338L;

    protected Boolean value;

    public BooleanPropertyValue() {
    }

    public BooleanPropertyValue(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public String getValueAsString() {
        // A null value gives null rather than the text "null"; otherwise the result is "true" or
        // "false".
        return value == null ? null : value.toString();
    }
}
