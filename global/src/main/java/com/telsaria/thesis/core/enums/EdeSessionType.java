/*
 * Four session types keyed by Integer ids 10 to 40 in steps of ten, resolved back by a linear scan
 * in fromId.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum EdeSessionType implements EnumClass<Integer> {
    COLLABORATE(10),
    READ_ONLY(20),
    INDIVIDUAL(30),
    REVIEW(40);

    private final int id;

    EdeSessionType(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static EdeSessionType fromId(Integer id) {
        for (EdeSessionType edeSessionType : values()) {
            // A null or unknown id, for example 25, matches no constant, and the loop ends at the
            // null return.
            if (edeSessionType.getId().equals(id)) {
                return edeSessionType;
            }
        }
        return null;
    }
}
