/*
 * Lists the stages an integration record can be in, and gives each a fixed integer id through
 * EnumClass so the state can be stored as a number and mapped back.
 */
package com.telsaria.thesis.core.entity.appintegration;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.ObjectUtils;

public enum IntegrationState implements EnumClass<Integer> {
    READY_TO_EXPORT(10),
    IN_PROGRESS(20),
    EXPORTED(30),
    IMPORTED(40),
    ERROR_ON_EXPORT(50);

    protected Integer id;

    IntegrationState(Integer value) {
        this.id = value;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Scans all constants and compares ids null-safely, so fromId(30) gives EXPORTED, while
     * fromId(35) or fromId(null) gives null.
     */
    public static IntegrationState fromId(Integer id) {
        for (IntegrationState type : IntegrationState.values()) {
            if (ObjectUtils.equals(type.getId(), id))
                return type;
        }
        return null;
    }
}
