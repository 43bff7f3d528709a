/*
 * Names three modules by lowercase string ids, and fromId maps a stored id back to its constant.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/**
 * @CHECKSTYLE:OFF
 */
public enum ProcessScriptModule implements EnumClass<String> {
    MIDDLEWARE("middleware"),
    GUI("gui"),
    GLOBAL("global");

    private String id;

    ProcessScriptModule(String value) {
        this.id = value;
    }

    public String getId() {
        return id;
    }

    /**
     * Each constant's id is compared to the argument, so null matches nothing and returns null.
     * Matching is case-sensitive: "gui" gives GUI but "GUI" gives null.
     */
    public static ProcessScriptModule fromId(String id) {
        for (ProcessScriptModule sm : ProcessScriptModule.values()) {
            if (sm.getId().equals(id))
                return sm;
        }
        return null;
    }
}
