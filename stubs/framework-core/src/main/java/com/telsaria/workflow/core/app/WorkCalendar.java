/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.entity.WorkCalendarEntity;
import com.telsaria.workflow.core.global.TimeUnit;

import org.apache.commons.lang.time.DateUtils;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The working calendar of the {@code wf$Calendar} rows: a row with a day of the week (numbered as
 * {@link Calendar#DAY_OF_WEEK}, Sunday = 1) and no day is a working interval of that weekday; a row with a day
 * is an exception for that date: its intervals replace the weekday's, and a row of that day without start or
 * end makes the date a day off. Only the time of day of start and end counts. With no weekday rows, Monday to
 * Friday from {@code workflow.workDayStartHour} to {@code workflow.workDayEndHour} (9 and 18 where not set) are
 * the working time. The rows are read once and kept until {@link #invalidateCache()}.
 */
public class WorkCalendar implements WorkCalendarAPI {

    @Inject
    protected Persistence persistence;

    /** Working intervals, minutes of the day from and to: by weekday and by exceptional date (yyyymmdd). */
    protected static class Intervals {
        final Map<Integer, List<int[]>> byWeekday = new HashMap<>();
        final Map<Integer, List<int[]>> byDate = new HashMap<>();
    }

    private volatile Intervals cache;

    protected int startHour() {
        String value = AppContext.getProperty("workflow.workDayStartHour");
        return value != null ? Integer.parseInt(value) : 9;
    }

    protected int endHour() {
        String value = AppContext.getProperty("workflow.workDayEndHour");
        return value != null ? Integer.parseInt(value) : 18;
    }

    protected Intervals getIntervals() {
        Intervals intervals = cache;
        if (intervals == null) {
            intervals = load();
            cache = intervals;
        }
        return intervals;
    }

    protected Intervals load() {
        List<WorkCalendarEntity> rows;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            rows = em.createQuery("select c from wf$Calendar c where c.deleteTs is null", WorkCalendarEntity.class)
                    .getResultList();
            tx.commit();
        } finally {
            tx.end();
        }
        Intervals intervals = new Intervals();
        for (WorkCalendarEntity row : rows) {
            List<int[]> list = row.getDay() != null
                    ? intervals.byDate.computeIfAbsent(dateKey(row.getDay()), d -> new ArrayList<>())
                    : row.getDayOfWeek() != null ? intervals.byWeekday.computeIfAbsent(row.getDayOfWeek(), d -> new ArrayList<>()) : null;
            if (list != null && row.getStart() != null && row.getEnd() != null)
                list.add(new int[]{minuteOfDay(row.getStart()), minuteOfDay(row.getEnd())});
        }
        if (intervals.byWeekday.isEmpty()) {
            for (int day = Calendar.MONDAY; day <= Calendar.FRIDAY; day++)
                intervals.byWeekday.computeIfAbsent(day, d -> new ArrayList<>()).add(new int[]{startHour() * 60, endHour() * 60});
        }
        return intervals;
    }

    private static int dateKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static int minuteOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** The working intervals of the date's day, in order. */
    protected List<int[]> intervalsOf(Date date) {
        Intervals intervals = getIntervals();
        List<int[]> list = intervals.byDate.get(dateKey(date));
        if (list == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            list = intervals.byWeekday.getOrDefault(calendar.get(Calendar.DAY_OF_WEEK), new ArrayList<>());
        }
        List<int[]> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Integer.compare(a[0], b[0]));
        return sorted;
    }

    @Override
    public boolean isDateWorkDay(Date date) {
        return !intervalsOf(date).isEmpty();
    }

    @Override
    public boolean isTimeWorkTime(Date dateTime) {
        int minute = minuteOfDay(dateTime);
        for (int[] interval : intervalsOf(dateTime)) {
            if (minute >= interval[0] && minute < interval[1])
                return true;
        }
        return false;
    }

    @Override
    public Date addInterval(Date startDate, int qty, TimeUnit unit) {
        if (qty < 0) {
            return subtractInterval(startDate, -qty, unit);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        if (unit == TimeUnit.DAY) {
            int added = 0;
            int daysWithoutWork = 0;
            while (added < qty && daysWithoutWork < 366) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                if (isDateWorkDay(calendar.getTime())) {
                    added++;
                    daysWithoutWork = 0;
                } else {
                    daysWithoutWork++;
                }
            }
            return calendar.getTime();
        }
        long remaining = qty * unit.getMillis();
        int daysWithoutWork = 0;
        while (remaining > 0 && daysWithoutWork < 366) {
            long dayStart = startOfDay(calendar);
            long now = calendar.getTimeInMillis();
            boolean worked = false;
            for (int[] interval : intervalsOf(calendar.getTime())) {
                long from = Math.max(now, dayStart + interval[0] * DateUtils.MILLIS_PER_MINUTE);
                long to = dayStart + interval[1] * DateUtils.MILLIS_PER_MINUTE;
                if (from >= to)
                    continue;
                worked = true;
                long step = Math.min(to - from, remaining);
                now = from + step;
                remaining -= step;
                if (remaining == 0)
                    break;
            }
            calendar.setTimeInMillis(now);
            if (remaining > 0) {
                daysWithoutWork = worked ? 0 : daysWithoutWork + 1;
                calendar.setTimeInMillis(dayStart);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return calendar.getTime();
    }

    /** The moment that lies the given working time before the start (working days back for days). */
    protected Date subtractInterval(Date startDate, int qty, TimeUnit unit) {
        Calendar day = Calendar.getInstance();
        day.setTime(startDate);
        int daysWithoutWork = 0;
        if (unit == TimeUnit.DAY) {
            int taken = 0;
            while (taken < qty && daysWithoutWork < 366) {
                day.add(Calendar.DAY_OF_MONTH, -1);
                boolean workDay = isDateWorkDay(day.getTime());
                taken += workDay ? 1 : 0;
                daysWithoutWork = workDay ? 0 : daysWithoutWork + 1;
            }
            return day.getTime();
        }
        long now = startDate.getTime();
        long remaining = qty * unit.getMillis();
        while (remaining > 0 && daysWithoutWork < 366) {
            long dayStart = startOfDay(day);
            List<int[]> intervals = intervalsOf(day.getTime());
            for (int i = intervals.size() - 1; i >= 0 && remaining > 0; i--) {
                long from = dayStart + intervals.get(i)[0] * DateUtils.MILLIS_PER_MINUTE;
                long to = Math.min(now, dayStart + intervals.get(i)[1] * DateUtils.MILLIS_PER_MINUTE);
                if (from < to) {
                    long step = Math.min(to - from, remaining);
                    now = to - step;
                    remaining -= step;
                }
            }
            if (remaining > 0) {
                daysWithoutWork = intervals.isEmpty() ? daysWithoutWork + 1 : 0;
                day.setTimeInMillis(dayStart);
                day.add(Calendar.DAY_OF_MONTH, -1);
                now = dayStart;
            }
        }
        return new Date(now);
    }

    /** The working time between two moments in milliseconds (the end before the start gives a negative one). */
    public long getWorkingMillis(Date startDate, Date endDate) {
        if (endDate.before(startDate)) {
            return -getWorkingMillis(endDate, startDate);
        }
        long millis = 0;
        Calendar day = Calendar.getInstance();
        day.setTime(startDate);
        while (startOfDay(day) <= endDate.getTime()) {
            long dayStart = startOfDay(day);
            for (int[] interval : intervalsOf(day.getTime())) {
                long from = Math.max(startDate.getTime(), dayStart + interval[0] * DateUtils.MILLIS_PER_MINUTE);
                long to = Math.min(endDate.getTime(), dayStart + interval[1] * DateUtils.MILLIS_PER_MINUTE);
                millis += Math.max(0, to - from);
            }
            day.setTimeInMillis(dayStart);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return millis;
    }

    /** The working time of a working day: the longest working time among the weekdays. */
    public long getWorkDayLengthInMillis() {
        long longest = 0;
        for (List<int[]> intervals : getIntervals().byWeekday.values()) {
            long millis = 0;
            for (int[] interval : intervals) {
                millis += (interval[1] - interval[0]) * DateUtils.MILLIS_PER_MINUTE;
            }
            longest = Math.max(longest, millis);
        }
        return longest;
    }

    private static long startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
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
        cache = null;
    }
}
