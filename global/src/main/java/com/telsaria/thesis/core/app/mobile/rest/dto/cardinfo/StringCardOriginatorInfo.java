package com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo;

/**
 * Originator of a card given as text only, for example the sender of an incoming document.
 */
public class StringCardOriginatorInfo implements CardOriginatorInfo {

    private static final long serialVersionUID = -7376196035311430493L;

    public static final String TYPE = "string";

    protected String value;

    public StringCardOriginatorInfo(String value) {
        this.value = value;
    }

    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return value;
    }
}
