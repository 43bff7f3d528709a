/*
 * Lists the delivery states a push notification can take, each with the Integer stored in its
 * STATUS column, and maps a stored Integer back to its constant.
 */
package com.telsaria.thesis.core.entity.mobile.push;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.ObjectUtils;

public enum PushNotificationStatus implements EnumClass<Integer>{
    QUEUED(0),
    SENDING(10),
    SENT(20),
    USER_UNLINKED(70),
    CANCEL(80),
    NOT_SENT(90);

    private Integer id;

    PushNotificationStatus(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Scans the constants in order. A null id, or an unmatched one such as 30, returns null.
     * ObjectUtils.equals compares by value, so any Integer 20 matches SENT.
     */
    public static PushNotificationStatus fromId(Integer id) {
        if (id == null) return null;
        for (PushNotificationStatus t : values()) {
            if (ObjectUtils.equals(t.id, id)) {
                return t;
            }
        }
        return null;
    }
}
