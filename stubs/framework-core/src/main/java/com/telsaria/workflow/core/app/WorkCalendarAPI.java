/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Date;

/** Working days and hours, for due dates. */
public interface WorkCalendarAPI {

    String NAME = "workflow_WorkCalendar";

    /** The moment that lies the given working time after the start. */
    Date addInterval(Date startDate, int qty, TimeUnit unit);

    boolean isDateWorkDay(Date date);

    boolean isTimeWorkTime(Date dateTime);

    /** Number of working days from the start day to the end day (both counted). */
    int getWorkPeriodDurationInDays(Date startDate, Date endDate);

    void invalidateCache();
}
