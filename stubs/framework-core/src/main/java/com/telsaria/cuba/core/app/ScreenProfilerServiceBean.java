/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import org.springframework.stereotype.Service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** {@link ScreenProfilerService}: the profiling settings are kept by this server while it runs. */
@Service(ScreenProfilerService.NAME)
public class ScreenProfilerServiceBean implements ScreenProfilerService {

    protected volatile boolean profilingEnabled;
    protected volatile long timeThreshold;
    protected volatile Set<UUID> userIds = Collections.emptySet();

    @Override
    public boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    @Override
    public synchronized void enableProfiling(Set<UUID> userIds, long timeThreshold) {
        this.userIds = Collections.unmodifiableSet(new HashSet<>(userIds));
        this.timeThreshold = timeThreshold;
        this.profilingEnabled = true;
    }

    @Override
    public synchronized void disableProfiling() {
        this.profilingEnabled = false;
        this.userIds = Collections.emptySet();
        this.timeThreshold = 0;
    }

    @Override
    public long getTimeThreshold() {
        return timeThreshold;
    }

    @Override
    public Set<UUID> getUserIds() {
        return userIds;
    }
}
