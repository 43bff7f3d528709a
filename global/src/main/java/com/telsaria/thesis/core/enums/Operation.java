/*
 * Comparison operations, each stored by a string id equal to its name. fromId parses an id, and
 * isMulti singles out the six list and collection operations.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum Operation implements EnumClass<String> {
    EQUALS("EQUALS"),
    NOT_EQUALS("NOT_EQUALS"),
    GREATER("GREATER"),
    GREATER_EQUALS("GREATER_EQUALS"),
    LESS("LESS"),
    LESS_EQUALS("LESS_EQUALS"),
    CONTAINS("CONTAINS"),
    IN_LIST("IN_LIST"),
    NOT_IN_LIST("NOT_IN_LIST"),
    COLLECTION_CONTAINS_ALL("COLLECTION_CONTAINS_ALL"),
    COLLECTION_CONTAINS_ONE("COLLECTION_CONTAINS_ONE"),
    COLLECTION_EQUALS("COLLECTION_EQUALS"),
    COLLECTION_NOT_EQUALS("COLLECTION_NOT_EQUALS");

    private String id;

    Operation(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static Operation fromId(String id) {
        // Null yields null, but any non-null id that matches no constant throws
        // IllegalStateException instead of returning null.
        if (id == null) return null;
        for (Operation operation : values()) {
            if (operation.id.equals(id)) return operation;
        }
        throw new IllegalStateException("Unknown com.telsaria.alliance.core.entity.appointment.Operation : " + id);
    }

    public boolean isMulti() {
        // True for IN_LIST, NOT_IN_LIST and the four COLLECTION_ operations. False for the other
        // seven, such as EQUALS or CONTAINS.
        return this == IN_LIST || this == NOT_IN_LIST
                || this == COLLECTION_CONTAINS_ALL || this == COLLECTION_CONTAINS_ONE
                 || this == COLLECTION_EQUALS || this == COLLECTION_NOT_EQUALS;
    }
}
