package com.telsaria.thesis.web.ui.tools;

import org.springframework.stereotype.Component;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date arithmetic of the calendar screens: the start and the end of a day, and whether a period is longer than a
 * week.
 */
@Component(CalendarTools.NAME)
public class CalendarTools {

    public static final String NAME = "ts_CalendarTools";

    /** The same day at 00:00:00.000. */
    public Date getDateWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The same day at 23:59:59.999. */
    public Date getEndDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /** Whether the period from start to end spans more than seven days. */
    public boolean isMoreWeek(Date start, Date end) {
        return end.getTime() - start.getTime() > TimeUnit.DAYS.toMillis(7);
    }
}
