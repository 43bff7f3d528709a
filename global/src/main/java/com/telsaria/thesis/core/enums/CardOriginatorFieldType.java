/*
 * Two field types stored as lowercase string ids, with fromId mapping "string" and "person" back
 * to their constants.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum CardOriginatorFieldType implements EnumClass<String> {
    STRING("string"),
    PERSON("person");

    private String id;

    CardOriginatorFieldType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive, so null or "STRING" returns null.
     */
    public static CardOriginatorFieldType fromId(String id) {
        if ("string".equals(id))
            return STRING;
        else if ("person".equals(id))
            return PERSON;
        else
            return null;
    }
}
