/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.jmx;

/** JMX operations of the scheduled tasks. */
public interface SchedulingMBean {

    /** Deletes the executions finished more than {@code age} hours ago (only those of the last {@code maxPeriod} hours, where given). */
    String removeExecutionHistory(String age, String maxPeriod);
}
