/*
 * Persistent schedule trigger tied to a schedule task, holding recurrence settings: an interval
 * count, comma-separated weekday, month, day and week-number codes, start and next-start dates,
 * and flags. The two computed properties, name and description, turn the stored codes into
 * localized text. getDescription picks a builder by trigger type, and each builder expands code
 * lists through message-key lookups and fills pluralized templates. Type and time unit are stored
 * as string ids and exposed as enums. Each setter reads the old value, assigns, and calls
 * propertyChanged only when the value differs.
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.time.DateUtils;

@Table(name = "TM_SCHEDULE_TRIGGER")
@Entity(name = "tm$ScheduleTrigger")
@NamePattern("%s|name")
@SystemLevel
public class ScheduleTrigger extends StandardEntity implements CubaEnhanced {
    static final long serialVersionUID = -5301706865997061437L;

    /**
     * Marker replaced by the localized "last" text in days and weekNumbers; the match is plain
     * text, so "99" anywhere in those strings is replaced.
     */
    public static final int LAST_VALUE = 99;
    /**
     * Interval count used by the daily and weekly builders to choose a template; when it is null
     * those builders return null.
     */
    @Column(name = "TIME_UNITS_QTY")
    protected Integer timeUnitsQty;
    /**
     * Comma-separated weekday codes; each code is appended to "dayOfWeek" to form its message key.
     */
    @Column(name = "DAYS_OF_WEEK")
    protected String daysOfWeek;
    /**
     * Comma-separated month codes; each is appended to "month" for its message key, and the exact
     * string of all twelve codes 00 through 11 counts as every month.
     */
    @Column(name = "MONTHS")
    protected String months;
    /**
     * Shown as raw text in descriptions, with LAST_VALUE swapped for the "last" message;
     * weekNumbers is handled the same way.
     */
    @Column(name = "DAYS")
    protected String days;
    @Column(name = "WEEK_NUMBERS")
    protected String weekNumbers;

    /**
     * Kept truncated to whole minutes by its setter.
     */
    @Column(name = "NEXT_START_DATE")
    protected Date nextStartDate;

    /**
     * New instances start inactive.
     */
    @Column(name = "ACTIVE")
    protected Boolean active = false;

    /**
     * New instances use the work calendar unless told otherwise.
     */
    @Column(name = "USE_WORK_CALENDAR")
    protected Boolean useWorkCalendar = true;

    /**
     * Holds a ScheduleTriggerType id, not the enum; use getType and setType.
     */
    @Column(name = "TYPE")
    protected String type;

    /**
     * Holds a TimeUnit id, converted by getTimeUnit and setTimeUnit.
     */
    @Column(name = "TIME_UNIT")
    protected String timeUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCHEDULE_TASK_ID")
    protected ScheduleTask scheduleTask;

    @Column(name = "START_DATE")
    protected Date startDate;

    /**
     * Looks up the label keyed by the enum constant's name, except that MONTH_DAYS and
     * MONTH_EVERY_WEEK both use the MONTH label and so show the same name.
     */
    @MetaProperty
    public String getName() {
        if (type == null) {
            return null;
        } else if (ScheduleTriggerType.MONTH_DAYS.getId().equals(type)
                || ScheduleTriggerType.MONTH_EVERY_WEEK.getId().equals(type)) {
            return getMessage(ScheduleTriggerType.MONTH.toString());
        } else return getMessage(getType().toString());
    }

    @MetaProperty
    public String getDescription() {
        if (type == null) {
            return null;
        }
        String result = "";
        // Only four types have builders; MONTH and ONCE match no case and yield the empty string.
        switch (getType()) {
            case EVERY_DAY:
                result = getEveryDayDescription();
                break;
            case WEEK:
                result = getEveryWeekDescription();
                break;
            case MONTH_DAYS:
                result = getMonthDaysDescription();
                break;
            case MONTH_EVERY_WEEK:
                result = getMonthWeeksDescription();
                break;
        }
        return result;

    }

    /**
     * Chooses among four templates by count: 1 uses everyDay1 with no number, and the others
     * receive the count.
     */
    protected String getEveryDayDescription() {
        if (timeUnitsQty == null) return null;

        if (timeUnitsQty == 1) {
            return getMessage("everyDay1");
        } else if ((timeUnitsQty % 100) >= 11 && (timeUnitsQty % 100) <= 19) {
            return formatMessage("everyDay2", timeUnitsQty);
        } else {
            // Example: 21 gives 21 % 10 = 1 and everyDay4, 23 gives everyDay3, and 25 or 30 gives
            // everyDay2.
            switch (timeUnitsQty % 10) {
                case 1:
                    return formatMessage("everyDay4", timeUnitsQty);
                case 2:
                case 3:
                case 4:
                    return formatMessage("everyDay3", timeUnitsQty);
                default:
                    return formatMessage("everyDay2", timeUnitsQty);
            }
        }
    }

    /**
     * Same count rules as the daily builder with everyWeek keys; the weekday list is passed alone
     * when the count is 1 and after the count otherwise.
     */
    protected String getEveryWeekDescription() {
        if (timeUnitsQty == null) return null;

        if (timeUnitsQty == 1) {
            return formatMessage("everyWeek1", getDaysOfWeekList());
        } else if ((timeUnitsQty % 100) >= 11 && (timeUnitsQty % 100) <= 19) {
            return formatMessage("everyWeek2", timeUnitsQty, getDaysOfWeekList());
        } else {
            switch (timeUnitsQty % 10) {
                case 1:
                    return formatMessage("everyWeek4", timeUnitsQty, getDaysOfWeekList());
                case 2:
                case 3:
                case 4:
                    return formatMessage("everyWeek3", timeUnitsQty, getDaysOfWeekList());
                default:
                    return formatMessage("everyWeek2", timeUnitsQty, getDaysOfWeekList());
            }
        }
    }

    /**
     * The all-months string selects a template without month names; any other string, even the
     * same codes in another order, lists the months.
     */
    protected String getMonthDaysDescription() {
        if (months == null) return null;
        if ("00,01,02,03,04,05,06,07,08,09,10,11".equals(months)) {
            return formatMessage("everyMonthDays1", getDaysList());
        } else {
            return formatMessage("everyMonthDays2", getMonthsList(), getDaysList());
        }
    }

    /**
     * Same month test as getMonthDaysDescription, with week numbers placed before the weekdays.
     */
    protected String getMonthWeeksDescription() {
        if (months == null) return null;
        if ("00,01,02,03,04,05,06,07,08,09,10,11".equals(months)) {
            return formatMessage("everyMonthWeeks1", getWeekNumbersList(), getDaysOfWeekList());
        } else {
            return formatMessage("everyMonthWeeks2", getMonthsList(), getWeekNumbersList(), getDaysOfWeekList());
        }
    }

    /**
     * Resolves the key in this class's message pack, fetching the Messages bean on each call.
     */
    protected String getMessage(String key) {
        return AppBeans.get(Messages.class).getMessage(ScheduleTrigger.class, key);
    }

    /**
     * Fills the template from this class's message pack with params in the given order.
     */
    protected String formatMessage(String key, Object... params) {
        return AppBeans.get(Messages.class).formatMessage(ScheduleTrigger.class, key, params);
    }

    protected String getDaysOfWeekList() {
        if (daysOfWeek == null) return null;

        StringBuilder dayList = new StringBuilder();
        // Example: "1,3" yields the messages for dayOfWeek1 and dayOfWeek3 joined by a comma.
        for (String dayNo : daysOfWeek.split(",")) {
            dayList.append(getMessage("dayOfWeek" + dayNo)).append(",");
        }
        // Drops the comma appended after the final item.
        dayList = new StringBuilder(dayList.substring(0, dayList.length() - 1));
        return dayList.toString();
    }

    protected String getDaysList() {
        if (days == null) {
            return null;
        }
        String dayList = "";
        // Example: "1,15,99" becomes "1,15," followed by the localized last text.
        dayList  = days.replace(String.valueOf(LAST_VALUE), getMessage("last"));

        return dayList;
    }

    protected String getWeekNumbersList() {
        if (weekNumbers == null) {
            return null;
        }
        String weekNumbersList = "";
        // Same replacement as getDaysList, applied to week numbers.
        weekNumbersList = weekNumbers.replace(String.valueOf(LAST_VALUE), getMessage("last"));

        return weekNumbersList;
    }

    protected String getMonthsList() {
        if (months == null) return null;

        StringBuilder monthsList = new StringBuilder();
        // Example: "00,05" looks up month00 and month05 and joins them with commas.
        for (String monthsNo : months.split(",")) {
            monthsList.append(getMessage("month" + monthsNo)).append(",");
        }
        monthsList = new StringBuilder(monthsList.substring(0, monthsList.length() - 1));
        return monthsList.toString();
    }

    /**
     * Returns null when the stored id is null or not a known id.
     */
    public ScheduleTriggerType getType() {
        return ScheduleTriggerType.fromId(type);
    }

    /**
     * Compares enum values, not raw ids, so the change event carries enums.
     */
    public void setType(ScheduleTriggerType type) {
        ScheduleTriggerType __prev = getType();
        this.type = type == null ? null : type.getId();
        ScheduleTriggerType __new = getType();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("type", __prev, __new);
        }
    }

    public Integer getTimeUnitsQty() {
        return timeUnitsQty;
    }

    /**
     * As in every setter here, propertyChanged fires only when InstanceUtils.propertyValueEquals
     * finds the old and new values different, so assigning an equal value notifies no one.
     */
    public void setTimeUnitsQty(Integer timeUnitsQty) {
        Integer __prev = getTimeUnitsQty();

        this.timeUnitsQty = timeUnitsQty;
        Integer __new = getTimeUnitsQty();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("timeUnitsQty", __prev, __new);
        }
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        String __prev = getDaysOfWeek();

        this.daysOfWeek = daysOfWeek;
        String __new = getDaysOfWeek();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("daysOfWeek", __prev, __new);
        }
    }

    public String getMonths() {
        return months;
    }

    public void setMonths(String months) {
        String __prev = getMonths();

        this.months = months;
        String __new = getMonths();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("months", __prev, __new);
        }
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        String __prev = getDays();

        this.days = days;
        String __new = getDays();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("days", __prev, __new);
        }
    }

    public String getWeekNumbers() {
        return weekNumbers;
    }

    public void setWeekNumbers(String weekNumbers) {
        String __prev = getWeekNumbers();

        this.weekNumbers = weekNumbers;
        String __new = getWeekNumbers();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("weekNumbers", __prev, __new);
        }
    }

    public Date getNextStartDate() {
        return nextStartDate;
    }

    public void setNextStartDate(Date nextStartDate) {
        Date __prev = getNextStartDate();
        // Example: 10:42:37.500 is stored as 10:42:00.000.
        this.nextStartDate = nextStartDate == null ? null : DateUtils.truncate(nextStartDate, Calendar.MINUTE);
        Date __new = getNextStartDate();
        // Compares truncated values, so a date that differs only in seconds fires no event.
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("nextStartDate", __prev, __new);
        }
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        Boolean __prev = getActive();

        this.active = active;
        Boolean __new = getActive();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("active", __prev, __new);
        }
    }

    public ScheduleTask getScheduleTask() {
        return scheduleTask;
    }

    public void setScheduleTask(ScheduleTask scheduleTask) {
        ScheduleTask __prev = getScheduleTask();

        this.scheduleTask = scheduleTask;
        ScheduleTask __new = getScheduleTask();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("scheduleTask", __prev, __new);
        }
    }

    public TimeUnit getTimeUnit() {
        return TimeUnit.fromId(timeUnit);
    }

    /**
     * Stores the id and reports the change as TimeUnit values, like setType.
     */
    public void setTimeUnit(TimeUnit timeUnit) {
        TimeUnit __prev = getTimeUnit();
        this.timeUnit = timeUnit == null ? null : timeUnit.getId();
        TimeUnit __new = getTimeUnit();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("timeUnit", __prev, __new);
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        Date __prev = getStartDate();
        this.startDate = startDate;
        Date __new = getStartDate();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("startDate", __prev, __new);
        }
    }

    public Boolean getUseWorkCalendar() {
        return useWorkCalendar;
    }

    public void setUseWorkCalendar(Boolean useWorkCalendar) {
        Boolean __prev = getUseWorkCalendar();

        this.useWorkCalendar = useWorkCalendar;
        Boolean __new = getUseWorkCalendar();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("useWorkCalendar", __prev, __new);
        }
    }
}
