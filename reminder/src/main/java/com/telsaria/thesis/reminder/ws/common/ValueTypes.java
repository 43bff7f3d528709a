/*
 * Enumerates six value type tags, each carrying an id string identical to its constant name.
 */
package com.telsaria.thesis.reminder.ws.common;

public enum ValueTypes {

    STRING("STRING"),
    DOUBLE("DOUBLE"),
    INTEGER("INTEGER"),
    DATE("DATE"),
    BOOL("BOOL"),
    ID("ID");

    private String id;

    ValueTypes(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
