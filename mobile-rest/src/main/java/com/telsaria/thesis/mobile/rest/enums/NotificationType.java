/*
 * Lists the notification kinds the mobile API knows, each tied to a lowercase string id; getId
 * returns that id and fromId maps it back to a constant.
 */
package com.telsaria.thesis.mobile.rest.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.ObjectUtils;

public enum NotificationType implements EnumClass<String> {

    COMMENT("comment"),

    SUBSTITUTION("substitution"),

    SIMPLE("simple"),

    ACTION("action"),

    OVERDUE("overdue");

    private String id;

    NotificationType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Checks each constant in order with null-tolerant equality, so fromId("overdue") returns
     * OVERDUE, while an unknown or null id returns null.
     */
    public static NotificationType fromId(String id) {
        for (NotificationType infoType : values()) {
            if (ObjectUtils.equals(infoType.getId(), id))
                return infoType;
        }
        return null;
    }
}
