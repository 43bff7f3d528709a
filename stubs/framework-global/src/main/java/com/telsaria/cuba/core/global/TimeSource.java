/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Date;

/** The current time. */
public interface TimeSource {

    String NAME = "cuba_TimeSource";

    Date currentTimestamp();

    /** The current moment in the system time zone. */
    default java.time.ZonedDateTime now() {
        return currentTimestamp().toInstant().atZone(java.time.ZoneId.systemDefault());
    }

    long currentTimeMillis();
}
