/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

/** How a scheduled task is timed */
public enum SchedulingType {
    PERIOD,
    CRON,
    FIXED_DELAY
}
