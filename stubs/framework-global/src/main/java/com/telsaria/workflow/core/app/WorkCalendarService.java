/* Stand-in for the framework's global tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Date;

/** The working calendar (work days and hours) as a middleware service. */
public interface WorkCalendarService {

    String NAME = "wf_WorkCalendarService";

    /** The moment that lies the given amount of working time after the start. */
    Date addInterval(Date startDate, Integer amount, TimeUnit timeUnit);

    /** The working time between two moments, in the unit. */
    Double getIntervalDuration(Date startDate, Date endDate, TimeUnit timeUnit);

    /** The length of a working day in milliseconds. */
    Long getWorkDayLengthInMillis();

    boolean isDateWorkDay(Date date);
}
