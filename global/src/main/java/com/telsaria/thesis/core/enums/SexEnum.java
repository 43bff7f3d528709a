package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/**
 * Sex of a person (employee, contact person); chooses the form of address in letters.
 */
public enum SexEnum implements EnumClass<String> {

    MALE("M"),
    FEMALE("F");

    protected String id;

    SexEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Null, or an unknown code, returns null.
     */
    public static SexEnum fromId(String id) {
        for (SexEnum sex : values()) {
            if (sex.getId().equals(id))
                return sex;
        }
        return null;
    }
}
