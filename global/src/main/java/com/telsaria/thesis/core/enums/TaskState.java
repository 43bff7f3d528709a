/*
 * Lists task states whose ids wrap the state name in commas, such as ",New,", and recovers the
 * bare name from the id.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/**
 * @CHECKSTYLE:OFF
 */
public enum TaskState  implements EnumClass<String> {

    New(",New,"),
    Assigned(",Assigned,"),
    InWork(",InWork,"),
    InControl(",InControl,"),
    Completed(",Completed,"),
    NotCompleted(",NotCompleted,"),
    Finished(",Finished,"),
    Canceled(",Canceled,"),
    Refused(",Refused,"),
    FinishedByInitiator(",FinishedByInitiator,"),
    DelayedStart(",DelayedStart,");

    private String id;

    TaskState(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Drops the first and last character of the id, so ",InWork," becomes "InWork". For every
     * constant shown, the result equals name().
     */
    public String getName() {
        return id.substring(1, id.length() - 1);
    }
}
