/*
 * Signing statuses keyed by Integer ids spaced by ten, from 10 to 50. fromId scans values() for a
 * constant with an equal id.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum DocLgiSigningStatus implements EnumClass<Integer> {
    NOT_REQUIRED(10),
    REQUIRED(20),
    SIGNED(30),
    REFUSED(40),
    INVALID_SIGNATURE(50);

    private final int id;

    DocLgiSigningStatus(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static DocLgiSigningStatus fromId(Integer id) {
        for (DocLgiSigningStatus docLgiSigningStatus : values()) {
            // Calling equals on the constant's boxed id lets a null argument fail every comparison
            // and reach the null return.
            if (docLgiSigningStatus.getId().equals(id)) {
                return docLgiSigningStatus;
            }
        }
        return null;
    }
}
