/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

/** Who defined a scheduled task */
public enum ScheduledTaskDefinedBy {
    BEAN,
    CLASS,
    SCRIPT
}
