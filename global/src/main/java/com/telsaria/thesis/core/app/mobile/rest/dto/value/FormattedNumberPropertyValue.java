package com.telsaria.thesis.core.app.mobile.rest.dto.value;

/**
 * A numeric card property value, already formatted by its datatype; sent to the client as a JSON
 * number written from this text.
 */
public class FormattedNumberPropertyValue implements PrimitivePropertyValue {

    private static final long serialVersionUID = 7415730312006870131L;

    protected String value;

    public FormattedNumberPropertyValue() {
    }

    public FormattedNumberPropertyValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValueAsString() {
        return value;
    }
}
