/*
 * Connection states keyed by Integer ids 10, 20 and 30. fromId scans every constant and returns
 * null when none has an equal id, including for null.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum EdeConnectionState implements EnumClass<Integer> {
    REQUESTED(10),
    OPENED(20),
    CLOSED(30);

    private final int id;

    EdeConnectionState(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static EdeConnectionState fromId(Integer id) {
        for (EdeConnectionState edeConnectionState : values()) {
            // Integer.equals compares values, so a freshly boxed 20 still matches OPENED.
            if (edeConnectionState.getId().equals(id)) {
                return edeConnectionState;
            }
        }
        return null;
    }
}
