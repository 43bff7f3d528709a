/*
 * Defines four portal publication states, each stored as a short string code that fromId turns
 * back into its constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum PortalPublishState implements EnumClass<String> {

    MARKED_TO_PUBLISH("MP"),

    PUBLISHED("P"),

    MARKED_TO_UNPUBLISH("MU"),

    UNPUBLISHED("U");

    private String id;

    PortalPublishState(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Scans values() in order. A null or unknown code yields null rather than an exception; for
     * example, "MU" gives MARKED_TO_UNPUBLISH.
     */
    public static PortalPublishState fromId(String id) {
        if (id == null) return null;
        for (PortalPublishState nb : PortalPublishState.values()) {
            if (id.equals(nb.getId()))
                return nb;
        }
        return null;
    }
}
