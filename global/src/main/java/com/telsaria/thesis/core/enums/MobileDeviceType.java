/*
 * Two device platforms stored by string ids equal to their names. fromId looks one up by scanning
 * values().
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.StringUtils;

public enum MobileDeviceType implements EnumClass<String> {
    IOS("IOS"),
    ANDROID("ANDROID");

    private String id;

    MobileDeviceType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static MobileDeviceType fromId(String id) {
        // Null returns at once. Otherwise StringUtils.equals compares case-sensitively, so "ios"
        // yields null.
        if (id == null) {
            return null;
        }

        for (MobileDeviceType t : MobileDeviceType.values()) {
            if (StringUtils.equals(t.id, id)) {
                return t;
            }
        }

        return null;
    }
}
