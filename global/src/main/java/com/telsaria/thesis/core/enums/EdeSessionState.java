/*
 * Session states with Integer ids 10, 20 and 30. fromId scans values() in order and gives null for
 * null or for an unmatched id such as 15.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

public enum EdeSessionState implements EnumClass<Integer> {
    ACTIVE(10),
    COMPLETED(20),
    CANCELED(30);

    private final int id;

    EdeSessionState(int id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Nullable
    public static EdeSessionState fromId(Integer id) {
        for (EdeSessionState edeSessionState : values()) {
            // The boxed values are compared with equals rather than ==, so the match depends on
            // numeric value, not object identity.
            if (edeSessionState.getId().equals(id)) {
                return edeSessionState;
            }
        }
        return null;
    }
}
