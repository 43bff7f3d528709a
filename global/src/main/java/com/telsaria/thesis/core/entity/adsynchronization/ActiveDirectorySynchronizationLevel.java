/*
 * Lists the two levels of Active Directory synchronization, each with a string id equal to its
 * name, and fromId maps an id back to its constant.
 */
package com.telsaria.thesis.core.entity.adsynchronization;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum ActiveDirectorySynchronizationLevel implements EnumClass<String> {

    ACCESS("ACCESS"),
    ATTRIBUTES("ATTRIBUTES");

    private String id;

    ActiveDirectorySynchronizationLevel(String value) {
        this.id = value;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive: null or an unknown id such as "access" returns null
     * rather than throwing.
     */
    public static ActiveDirectorySynchronizationLevel fromId(String id) {
        if (id == null) return null;
        switch (id) {
            case "ACCESS":
                return ACCESS;
            case "ATTRIBUTES":
                return ATTRIBUTES;
            default:
                return null;
        }
    }
}
