/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import java.util.Set;
import java.util.UUID;

/** Turns the profiling of screen openings on (for some users, above a time threshold) and off. */
public interface ScreenProfilerService {

    String NAME = "cuba_ScreenProfilerService";

    boolean isProfilingEnabled();

    /** Profiles the screens of those users whose opening takes longer than the threshold (ms). */
    void enableProfiling(Set<UUID> userIds, long timeThreshold);

    void disableProfiling();

    /** The threshold (ms) of the current profiling. */
    long getTimeThreshold();

    /** The profiled users. */
    Set<UUID> getUserIds();
}
