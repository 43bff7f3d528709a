/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import java.util.concurrent.atomic.AtomicLong;

/** Counts the tasks the middleware's scheduler has run, for the statistics shown over JMX. */
public class StatisticsAccumulator {

    protected final AtomicLong scheduledTasksCount = new AtomicLong();

    public void incScheduledTasksCount() {
        scheduledTasksCount.incrementAndGet();
    }
}
