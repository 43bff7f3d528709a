/*
 * Two-valued result whose string id is the same as the constant's name. fromId maps an id back to
 * its constant and returns null for null or for any other string.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum AcceptanceResult implements EnumClass<String> {
    WITH_DISAGREEMENTS("WITH_DISAGREEMENTS"),
    WITHOUT_DISAGREEMENTS("WITHOUT_DISAGREEMENTS");

    private String id;

    private AcceptanceResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The lookup is case-sensitive and exact, so "with_disagreements" or a padded id yields null.
     */
    public static AcceptanceResult fromId(String id) {
        if ("WITH_DISAGREEMENTS".equals(id))
            return WITH_DISAGREEMENTS;
        else if ("WITHOUT_DISAGREEMENTS".equals(id))
            return WITHOUT_DISAGREEMENTS;
        else
            return null;
    }
}
