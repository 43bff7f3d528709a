/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.scheduling;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

/** Settings of the scheduler that runs the scheduled tasks ({@link Scheduler}). */
@Source(type = SourceType.APP)
public interface SchedulingConfig extends Config {

    /** Whether the scheduled tasks run (read at each check). */
    @Property("cuba.schedulingActive")
    @DefaultBoolean(true)
    boolean getSchedulingActive();

    /** Milliseconds between two checks of the scheduled tasks (read at start). */
    @Property("cuba.schedulingInterval")
    @DefaultInt(1000)
    int getSchedulingInterval();
}
