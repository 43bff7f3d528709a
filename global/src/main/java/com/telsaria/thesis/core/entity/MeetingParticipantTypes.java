/*
 * Enumerates participant kinds by integer id; MeetingParticipant.getType picks one from its links.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum MeetingParticipantTypes implements EnumClass<Integer> {
    CONTACT_PERSON(0),
    EMPLOYEE(1),
    OUTER(2);

    private Integer id;

    MeetingParticipantTypes(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Scans all constants in turn; returns null for an unknown or null id.
     */
    public static MeetingParticipantTypes fromId(Integer id) {
        for (MeetingParticipantTypes at : MeetingParticipantTypes.values()) {
            if (at.getId().equals(id))
                return at;
        }
        return null;
    }
}
