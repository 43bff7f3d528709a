/*
 * Lists the kinds of change an event can carry. Each kind has a lower-case string id that the
 * enum's EnumClass contract exposes.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.event;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum ChangeEventOperation implements EnumClass<String> {
    CREATE("create"),
    UPDATE("update"),
    REMOVE("remove");

    private String id;

    ChangeEventOperation(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Walks the constants in declaration order and compares the string ids exactly; an unknown id,
     * a differently cased id or null returns null rather than throwing, for example
     * fromId("Update") gives null.
     */
    public static ChangeEventOperation fromId(String id) {
        for (ChangeEventOperation at : ChangeEventOperation.values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        return null;
    }
}
