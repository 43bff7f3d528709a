/*
 * Three document categories keyed by Integer ids 1 to 3, with fromId turning a stored number back
 * into a constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum DocOfficeCategory implements EnumClass<Integer> {
    TEMPORARY_LESS_10(1),
    TEMPORARY_MORE_10(2),
    PERMANENT(3);

    private Integer id;

    DocOfficeCategory(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public static DocOfficeCategory fromId(Integer id) {
        // Guarded before the switch because unboxing null there would throw. Numbers outside 1 to
        // 3, such as 0 or 4, return null.
        if (id == null)
            return null;

        switch (id) {
            case 1:
                return DocOfficeCategory.TEMPORARY_LESS_10;
            case 2:
                return DocOfficeCategory.TEMPORARY_MORE_10;
            case 3:
                return DocOfficeCategory.PERMANENT;
            default:
                return null;
        }
    }
}
