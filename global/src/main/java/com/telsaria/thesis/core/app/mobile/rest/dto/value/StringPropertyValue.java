package com.telsaria.thesis.core.app.mobile.rest.dto.value;

/**
 * A card property value sent to the client as a JSON string (texts, dates, enum ids).
 */
public class StringPropertyValue implements PrimitivePropertyValue {

    private static final long serialVersionUID = 3116409626358093227L;

    protected String value;

    public StringPropertyValue() {
    }

    public StringPropertyValue(String value) {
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
