/*
 * Two places for category attributes, keyed by Integer ids 1 and 2, with fromId converting a
 * stored number back.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum CategoryAttrsPlace implements EnumClass<Integer> {
    MAIN_TAB(1),
    SEPARATE_TAB(2);

    private Integer id;

    CategoryAttrsPlace(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public static CategoryAttrsPlace fromId(Integer id) {
        // The null check comes first because switching on a null Integer unboxes it and throws
        // NullPointerException.
        if (id == null)
            return null;

        switch (id) {
            case 1:
                return CategoryAttrsPlace.MAIN_TAB;
            case 2:
                return CategoryAttrsPlace.SEPARATE_TAB;
            default:
                return null;
        }
    }
}
