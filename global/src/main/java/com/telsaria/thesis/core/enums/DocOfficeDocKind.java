/*
 * Three document kinds stored as one-letter codes. INTERNAL uses "T", while "I" belongs to INCOME.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum DocOfficeDocKind implements EnumClass<String> {
    INTERNAL("T"),
    INCOME("I"),
    OUTCOME("O");

    private String id;

    DocOfficeDocKind(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The checks run in a different order than the declarations, which does not change the result
     * because each letter matches exactly one constant.
     */
    public static DocOfficeDocKind fromId(String id) {
        if ("I".equals(id))
            return INCOME;
        else if ("O".equals(id))
            return OUTCOME;
        else if ("T".equals(id))
            return INTERNAL;
        else
            return null;
    }
}
