/*
 * Lists the kinds of push notification, each stored by its id string in the PUSH_TYPE column, and
 * maps a stored string back to its constant.
 */
package com.telsaria.thesis.core.entity.mobile.push;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.StringUtils;

public enum PushNotificationType implements EnumClass<String> {
    SIMPLE("SIMPLE"),
    CARD_COMMENT("CARD_COMMENT");

    private String id;

    PushNotificationType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * StringUtils.equals matches exactly and is case-sensitive, so "simple" returns null, as do
     * null and any unknown id.
     */
    public static PushNotificationType fromId(String id) {
        if (id == null) return null;
        for (PushNotificationType t : values()) {
            if (StringUtils.equals(t.id, id)) {
                return t;
            }
        }
        return null;
    }
}
