/*
 * Defines two transfer-log kinds with Integer ids 10 and 20, and a lookup from id back to
 * constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum TransferLogType implements EnumClass<Integer> {

    ORIGINAL(10),
    COPY(20);

    private final Integer id;

    TransferLogType(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Calls equals on each constant's non-null id, so a null argument returns null. 10 gives
     * ORIGINAL, 20 gives COPY, and anything else gives null.
     */
    public static TransferLogType fromId(Integer id) {
        for (TransferLogType type : values()) {
            if (type.getId().equals(id))
                return type;
        }
        return null;
    }

}
