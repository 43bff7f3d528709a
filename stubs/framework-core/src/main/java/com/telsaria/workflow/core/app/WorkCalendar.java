/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar of Monday to Friday, with working hours from {@code workflow.workDayStartHour} to
 * {@code workflow.workDayEndHour} (9 and 18 where not set).
 */
public class WorkCalendar implements WorkCalendarAPI {

    protected int startHour() {
        String value = AppContext.getProperty("workflow.workDayStartHour");
        return value != null ? Integer.parseInt(value) : 9;
    }

    protected int endHour() {
        String value = AppContext.getProperty("workflow.workDayEndHour");
        return value != null ? Integer.parseInt(value) : 18;
    }

    @Override
    public boolean isDateWorkDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
    }

    @Override
    public boolean isTimeWorkTime(Date dateTime) {
        if (!isDateWorkDay(dateTime))
            return false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= startHour() && hour < endHour();
    }

    @Override
    public Date addInterval(Date startDate, int qty, TimeUnit unit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        if (unit == TimeUnit.DAY) {
            int added = 0;
            while (added < qty) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (isDateWorkDay(calendar.getTime()))
                    added++;
            }
            return calendar.getTime();
        }
        long remaining = qty * unit.getMillis();
        while (remaining > 0) {
            if (isTimeWorkTime(calendar.getTime())) {
                Calendar dayEnd = (Calendar) calendar.clone();
                dayEnd.set(Calendar.HOUR_OF_DAY, endHour());
                dayEnd.set(Calendar.MINUTE, 0);
                dayEnd.set(Calendar.SECOND, 0);
                dayEnd.set(Calendar.MILLISECOND, 0);
                long available = dayEnd.getTimeInMillis() - calendar.getTimeInMillis();
                long step = Math.min(available, remaining);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + step);
                remaining -= step;
            }
            if (remaining > 0) {
                calendar.add(Calendar.DAY_OF_MONTH, calendar.get(Calendar.HOUR_OF_DAY) >= startHour() ? 1 : 0);
                calendar.set(Calendar.HOUR_OF_DAY, startHour());
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
        }
        return calendar.getTime();
    }

    @Override
    public int getWorkPeriodDurationInDays(Date startDate, Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        int days = 0;
        while (!calendar.after(end)) {
            if (isDateWorkDay(calendar.getTime()))
                days++;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    @Override
    public void invalidateCache() {
    }
}
