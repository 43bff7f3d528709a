/*
 * Three sending types keyed by Integer ids 10, 20 and 30, converted back by a linear scan in
 * fromId.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum EdmSendingType implements EnumClass<Integer> {
    DOCUMENT(10),
    PACKAGE(20),
    PACKAGE_DOCUMENT(30);

    private final int id;

    EdmSendingType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static EdmSendingType fromId(Integer id) {
        for (EdmSendingType edmSendingType : values()) {
            // Returns the first constant whose boxed id equals the argument. Null or any other
            // number, such as 40, gives null.
            if (edmSendingType.getId().equals(id)) {
                return edmSendingType;
            }
        }
        return null;
    }
}
