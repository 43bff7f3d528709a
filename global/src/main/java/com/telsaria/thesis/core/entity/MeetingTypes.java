/*
 * Lists the two meeting document kinds, agenda and protocol, with integer ids 0 and 1. fromId
 * scans the values and returns null for an unknown or null id.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum MeetingTypes implements EnumClass<Integer> {

    AGENDA(0),
    PROTOCOL(1);

    private Integer id;

    MeetingTypes(Integer value) {
        this.id = value;
    }

    public Integer getId() {
        return id;
    }

    public static MeetingTypes fromId(Integer id) {
        for (MeetingTypes at : MeetingTypes.values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        return null;
    }
}
