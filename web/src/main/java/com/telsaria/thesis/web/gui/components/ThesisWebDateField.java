/*
 * A date field whose time part follows the working calendar. When the user picks a new date at a
 * resolution finer than day, the time field is reset to that date's working-day end time. With
 * useWorkTime enabled, the model value is built from the date plus the time field. An empty time
 * falls back to the end of the first working day found within nine days, and the result converts
 * to the datatype's Java class.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.data.ValueSource;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebDateField;
import com.telsaria.thesis.core.app.CalendarService;
import com.vaadin.data.HasValue;
import com.vaadin.ui.DateField;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

public class ThesisWebDateField<V extends Comparable<V>> extends WebDateField<V> {

    /**
     * The session is captured once at construction, and its locale is used for every Calendar
     * built later.
     */
    private final UserSession userSession;
    /**
     * Off by default, so constructModelValue behaves like the parent until this is enabled.
     */
    protected boolean useWorkTime = false;

    protected CalendarService calendarService = AppBeans.get(CalendarService.class);

    public ThesisWebDateField() {
        // The session source is looked up by bean name in the constructor, so a user session must
        // be available when the field is created.
        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);
        userSession = userSessionSource.getUserSession();
    }

    public DateField getDateField() {
        return dateField;
    }

    @Override
    protected void componentValueChanged(HasValue.ValueChangeEvent<?> e) {
        // Only changes from the date part trigger the time reset. Time changes go straight to the
        // parent.
        if (dateField.equals(e.getComponent())) {
            datePreUpdate((LocalDate) e.getValue());
            super.componentValueChanged(e);

            // The widget is marked dirty so the reset time value is sent to the client.
            if (component != null) {
                component.markAsDirty();
            }
        } else {
            super.componentValueChanged(e);
        }
    }

    protected void datePreUpdate(LocalDate value) {
        // The updatingInstance guard prevents re-entry while the time is being set. At year, month
        // or day resolution there is no time to reset.
        if (!updatingInstance && !com.telsaria.cuba.gui.components.DateField.Resolution.YEAR.equals(resolution)
                && !com.telsaria.cuba.gui.components.DateField.Resolution.MONTH.equals(resolution)
                && !com.telsaria.cuba.gui.components.DateField.Resolution.DAY.equals(resolution)) {
            updatingInstance = true;

            // force reset
            timeField.setValue(null);
            // Because the time field was just cleared, getTime always takes the working-day end
            // time of the new date here, replacing any time the user entered before.
            timeField.setValue(getTime(value));

            updatingInstance = false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected V constructModelValue() {
        // Without the work-time flag, the parent builds the value and the fallback below never
        // applies.
        if (!useWorkTime) {
            return super.constructModelValue();
        }
        // get local date
        LocalDate dateValue = dateField.getValue();

        if (dateValue == null) {
            return null;
        }

        // A null time, when no working end time is found, makes the whole model value null.
        LocalTime timeValue = getTime(dateValue);
        if (timeValue == null) {
            return null;
        }

        // local date time value
        LocalDateTime localDateTime = LocalDateTime.of(dateValue, timeValue);

        // date value converted to datatype from local date time
        ValueSource<V> valueSource = getValueSource();
        // For entity-bound fields, the zone and target class come from the bound property's
        // datatype. Otherwise the system zone is used, and the field datatype's class, or Date
        // when none is set.
        if (valueSource instanceof EntityValueSource) {
            MetaProperty metaProperty = ((EntityValueSource) valueSource).getMetaPropertyPath().getMetaProperty();
            return (V) convertFromLocalDateTime(localDateTime, zoneId, metaProperty.getRange().asDatatype().getJavaClass());
        } else {
            return (V) convertFromLocalDateTime(localDateTime, ZoneId.systemDefault(),
                    datatype == null ? Date.class : datatype.getJavaClass());
        }
    }

    @Nullable
    protected LocalTime getTime(LocalDate date) {
        LocalTime time;
        // The calendar starts at the current moment in the user's locale, and is moved to midnight
        // of the given date when one is passed.
        Calendar dateTimeCalendar = Calendar.getInstance(userSession.getLocale());

        // An empty time field falls back to the working-day end of the given date, or of today
        // when no date is given.
        if (date != null) {
            dateTimeCalendar.setTime(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        // A value already in the time field always wins over the calendar.
        if (timeField.getValue() == null) {
            time = getEndTime(dateTimeCalendar.getTime());
        } else {
            time = timeField.getValue();
        }
        return time;
    }

    protected LocalTime getEndTime(Date date) {
        Calendar endTime = Calendar.getInstance(userSession.getLocale());

        // When the date is a working day with a known end time, that end time is used directly.
        if (calendarService.isDateWorkDay(date) && calendarService.getEndTime(date) != null) {
            endTime.setTime(calendarService.getEndTime(date));
        } else {
            endTime.setTime(date);
            int count = 0;

            // The search starts at the given date and advances one day per pass. It checks at most
            // nine days, from the date to date plus 8, and returns null if none is a working day
            // with an end time.
            while (!calendarService.isDateWorkDay(endTime.getTime())
                    || calendarService.getEndTime(endTime.getTime()) == null) {
                if (count > 7) {
                    return null;
                }
                endTime.add(Calendar.DAY_OF_YEAR, 1);
                count++;
            }
            endTime.setTime(calendarService.getEndTime(endTime.getTime()));
        }
        // Only hours, minutes and seconds are kept from the calendar, so milliseconds are dropped.
        return LocalTime.of(endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), endTime.get(Calendar.SECOND));
    }

    public boolean isUseWorkTime() {
        return useWorkTime;
    }

    public void setUseWorkTime(boolean useWorkTime) {
        // Only affects later model values, not the value already shown.
        this.useWorkTime = useWorkTime;
    }
}
