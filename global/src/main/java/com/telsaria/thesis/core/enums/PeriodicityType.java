/*
 * Four periods stored as single-letter codes Y, M, D and Q. getName returns the same letter as
 * getId.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum PeriodicityType implements EnumClass<String> {
    YEAR("Y"),
    MONTH("M"),
    DAY("D"),
    QUARTER("Q");

    private String id;

    PeriodicityType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    /**
     * Unknown or lowercase letters, and null, return null, so "y" gives null.
     */
    public static PeriodicityType fromId(String id) {
        if ("Y".equals(id))
            return YEAR;
        else if ("M".equals(id))
            return MONTH;
        else if ("D".equals(id))
            return DAY;
        else if ("Q".equals(id))
            return QUARTER;
        else
            return null;
    }
}
