/*
 * Document states whose ids wrap the state name in commas, such as ",Approval,". getName strips
 * the commas back off. Complete and Completed are separate states.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

public enum DocState implements EnumClass<String> {
    Acquaintance(",Acquaintance,"),
    Approval(",Approval,"),
    Approved(",Approved,"),
    Canceled(",Canceled,"),
    Completed(",Completed,"),
    Complete(",Complete,"),
    Endorsement(",Endorsement,"),
    Improvement(",Improvement,"),
    NotApproved(",NotApproved,"),
    Registration(",Registration,"),
    NotCompleted(",NotCompleted,"),
    Registered(",Registered,"),
    Resolution(",Resolution,"),
    ResolutionProcessing(",ResolutionProcessing,"),
    ProcessCompleted(",ProcessCompleted,");

    private String id;

    DocState(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        // Drops the first and last character, so ",Registered," becomes "Registered". This relies
        // on every id keeping both comma delimiters.
        return id.substring(1, id.length() - 1);
    }
}
