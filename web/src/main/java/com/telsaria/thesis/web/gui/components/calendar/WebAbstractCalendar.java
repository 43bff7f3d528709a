/*
 * Wraps a Vaadin 7 calendar in a vertical layout and fills it with one user's events, read from a
 * collection datasource. The constructor only creates the widgets; services, locale, date formats,
 * the work calendar and the handlers are set up in init, which must run before events are loaded
 * or periods changed. refreshCalendarEvents clears the events in the visible range and rebuilds
 * them as LinkCalendarEvent objects from the datasource rows. changePeriod, setMonthView and
 * changeSelectedDay move the visible range and the selected day together, and the formats built in
 * init drive the period caption and the today check.
 */
package com.telsaria.thesis.web.gui.components.calendar;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.gui.components.WebWrapperUtils;
import com.telsaria.thesis.core.app.CalendarService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.gui.components.CalendarComponent;
import com.telsaria.thesis.web.toolkit.ui.ThesisCalendar;
import com.telsaria.thesis.web.ui.tools.CalendarTools;
import com.telsaria.thesis.web.ui.tools.LocalizationTools;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.VerticalLayout;
import com.vaadin.v7.ui.components.calendar.CalendarComponentEvents;
import com.vaadin.v7.ui.components.calendar.event.CalendarEvent;
import com.vaadin.v7.ui.components.calendar.handler.BasicDateClickHandler;
import com.vaadin.v7.ui.components.calendar.handler.BasicWeekClickHandler;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WebAbstractCalendar extends WebAbstractComponent<VerticalLayout> implements CalendarComponent {

    /**
     * Shared, mutable Calendar created with the JVM default locale and time zone.
     * getFirstDateForWeek and getLastDateForWeek reset and move it on each call, so its first day
     * of week decides where weeks begin, not the Monday set on the widget.
     */
    protected Calendar currentCalendar = Calendar.getInstance();

    protected ThesisCalendar calendar;
    protected CalendarTools calendarTools;
    protected UserSessionSource userSessionSource;
    protected TimeSource timeSource;
    protected CalendarService calendarService;
    protected CollectionDatasource calendarViewDatasource;
    protected UserSettingService userSettingService;
    protected ComponentsFactory componentFactory;
    protected Metadata metadata;
    protected Messages messages;
    protected DataService dataService;
    protected ThesisConfig thesisConfig;
    protected LocalizationTools localizationTools;

    protected Component.Alignment alignment = Component.Alignment.TOP_LEFT;

    protected String calendarStyleName = "";

    protected DateFormat fmt;
    protected DateFormat dayMonthYearFormat;

    protected Locale currentLocale;

    /**
     * Set to the current time in init and moved by changeSelectedDay in step with the visible
     * period.
     */
    protected Date selectedDay;

    /**
     * Captions are switched to HTML mode here, which is why createEventCaption wraps and escapes
     * every description it is given.
     */
    public WebAbstractCalendar() {
        component = new VerticalLayout();

        calendar = createCalendar();
        calendar.setEventCaptionAsHtml(true);
    }

    public void init() {
        calendarTools = AppBeans.get(CalendarTools.class);
        userSessionSource = AppBeans.get(UserSessionSource.class);
        calendarService = AppBeans.get(CalendarService.class);
        userSettingService = AppBeans.get(UserSettingService.class);
        timeSource = AppBeans.get(TimeSource.class);
        componentFactory = AppBeans.get(ComponentsFactory.class);
        metadata = AppBeans.get(Metadata.class);
        messages = AppBeans.get(Messages.class);
        dataService = AppBeans.get(DataService.class);
        thesisConfig = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
        localizationTools = AppBeans.get(LocalizationTools.class);

        // Without a current user session the JVM default locale is used. The locale must be known
        // before initSimpleDateFormat runs.
        currentLocale = userSessionSource.checkCurrentUserSession() ? userSessionSource.getUserSession().getLocale() : Locale.getDefault();

        initSimpleDateFormat();

        initCalendar();
        setCalendarHandlers();

        selectedDay = timeSource.currentTimestamp();

        // Plain English is replaced by the UK locale for the widget only; the date formats keep
        // the session locale.
        calendar.setLocale(currentLocale.equals(Locale.ENGLISH) ? Locale.UK : currentLocale);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * dayMonthYearFormat is always built. fmt uses "MMMM yyyy" with custom month names only when
     * the locale is listed in the special-locales setting and the bundle supplies month names.
     * Otherwise it falls back to "LLLL yyyy", the locale's stand-alone month form.
     */
    protected void initSimpleDateFormat() {
        dayMonthYearFormat = new SimpleDateFormat("dd.MM.yyyy", currentLocale);

        if (useCalendarSpecialLocalization()) {
            DateFormatSymbols dateFormatSymbols = createDateFormatSymbols();
            if (dateFormatSymbols != null) {
                // setMonths replaces the format-form month names that MMMM reads, so the custom
                // names appear both in the period caption and in dayMonthYearFormat.
                fmt = new SimpleDateFormat("MMMM yyyy", currentLocale);
                ((SimpleDateFormat) fmt).setDateFormatSymbols(dateFormatSymbols);
                ((SimpleDateFormat) dayMonthYearFormat).setDateFormatSymbols(dateFormatSymbols);
                return;
            }
        }
        fmt = new SimpleDateFormat("LLLL yyyy", currentLocale);
    }

    protected boolean useCalendarSpecialLocalization() {
        return thesisConfig.getCalendarSpecialLocales().contains(currentLocale.toLanguageTag());
    }

    /**
     * Returns null when the property is missing, which makes initSimpleDateFormat fall back to the
     * locale's own format.
     */
    protected DateFormatSymbols createDateFormatSymbols() {
        DateFormatSymbols dfs = new DateFormatSymbols(currentLocale);

        String[] monthNames = localizationTools.getStringArrayProperty("localization.monthNames", currentLocale);
        if (monthNames != null) {
            dfs.setMonths(monthNames);
            return dfs;
        }
        return null;
    }

    protected void initCalendar() {
        calendar.setStyleName(calendarStyleName);
        calendar.setWidth("100%");
        calendar.setHeight("100%");
        calendar.setWorkCalendar(calendarService.getWorkCalendar());
    }

    protected ThesisCalendar createCalendar() {
        return new ThesisCalendar() {
            protected void setDefaultHandlers() {
                // don't allow replace default handlers
            }

            @Override
            protected String[] getMonthNamesShort() {
                return new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
            }

            // Short day names come from the bundle only for special locales and only when the
            // property exists; otherwise the widget's own names are used. The lookup uses the
            // widget locale set in init.
            @Override
            protected String[] getDayNamesShort() {
                if (useCalendarSpecialLocalization()) {
                    String[] shortDayNames = localizationTools.getStringArrayProperty("localization.shortDayNames", getLocale());
                    if (shortDayNames != null)
                        return shortDayNames;
                }
                return super.getDayNamesShort();
            }
        };
    }

    /**
     * Each lambda is cast to an intersection with Serializable so it can be serialized along with
     * the component. Move, range select, date click and event click do nothing. Week click keeps
     * the behaviour of BasicWeekClickHandler.
     */
    protected void setCalendarHandlers() {
        calendar.setHandler((CalendarComponentEvents.EventMoveHandler & Serializable) moveEvent -> {
            // do nothing
        });

        calendar.setHandler((CalendarComponentEvents.RangeSelectHandler & Serializable) rangeSelectEvent -> {
            // do nothing
        });

        calendar.setHandler(new BasicDateClickHandler() {
            @Override
            public void dateClick(CalendarComponentEvents.DateClickEvent event) {
                // do nothing
            }
        });

        calendar.setHandler(new BasicWeekClickHandler() {
            @Override
            public void weekClick(CalendarComponentEvents.WeekClick event) {
                super.weekClick(event);
            }
        });

        calendar.setHandler((CalendarComponentEvents.EventClickHandler & Serializable) eventClick -> {
            // do nothing
        });
    }

    public com.vaadin.v7.ui.Calendar getCalendar() {
        return calendar;
    }

    /**
     * Clearing runs first so that events from the previous load, or from another user, do not
     * remain next to the new ones.
     */
    public void refreshCalendarEvents(User user) {
        removeEvents();
        initCalendarEvents(user);
    }

    /**
     * The events are copied into a new list before removal, so removing them does not change the
     * collection being iterated. The range runs from the start of the first visible day to the end
     * of the last one.
     */
    protected void removeEvents() {
        List<CalendarEvent> calendarEvents = new ArrayList<>(calendar.getEvents(
                calendarTools.getDateWithoutTime(calendar.getStartDate()),
                calendarTools.getEndDateTime(calendar.getEndDate())
        ));
        for (CalendarEvent event : calendarEvents) {
            calendar.removeEvent(event);
        }
    }

    /**
     * Does nothing without a datasource. The datasource is refreshed with the parameters
     * startDate, endDate and user, and each row then becomes one LinkCalendarEvent. Every row
     * needs a non-null end time, because the style check at the end reads it even when a start
     * time exists.
     */
    protected void initCalendarEvents(User user) {
        if (calendarViewDatasource != null) {
            Date startDate = calendarTools.getDateWithoutTime(calendar.getStartDate());
            GregorianCalendar endCalendarDate = new GregorianCalendar();
            endCalendarDate.setTime(calendarTools.getEndDateTime(calendar.getEndDate()));
            HashMap<String, Object> params = new HashMap<>();
            params.put("startDate", startDate);
            params.put("endDate", endCalendarDate.getTime());
            params.put("user", user);
            calendarViewDatasource.refresh(params);
            Date currentDate = timeSource.currentTimestamp();

            for (Object calendarViewId : calendarViewDatasource.getItemIds()) {

                LinkCalendarEvent linkCalendarEvent = new LinkCalendarEvent();
                CalendarEventItem eventItem = (CalendarEventItem) calendarViewDatasource.getItem(calendarViewId);
                linkCalendarEvent.setCard(eventItem.getCard());
                GregorianCalendar startDateCalendar = new GregorianCalendar();
                GregorianCalendar endDateCalendar = new GregorianCalendar();
                // When the visible range is longer than a week, the event is drawn as a point: at
                // its start time, or at its end time if no start is given.
                if (calendarTools.isMoreWeek(startDate, endCalendarDate.getTime())) {
                    // период календаря больше недели, точное время события не отображается
                    if (eventItem.getStartTime() != null) {
                        startDateCalendar.setTime(eventItem.getStartTime());
                        endDateCalendar.setTime(eventItem.getStartTime());
                    } else {
                        startDateCalendar.setTime(eventItem.getEndTime());
                        endDateCalendar.setTime(eventItem.getEndTime());
                    }
                } else {
                    // время отображается
                    if (eventItem.getStartTime() != null) {
                        // время начала известно
                        startDateCalendar.setTime(eventItem.getStartTime());
                        endDateCalendar.setTime(eventItem.getStartTime());
                        // A known start gets a 30-minute slot. If the slot crosses midnight, for
                        // example a start of 23:45 giving an end of 00:15 the next day, the start
                        // moves to 23:30 and the end to the end of that same day, so the event
                        // stays in one day column.
                        endDateCalendar.add(GregorianCalendar.MINUTE, 30);

                        if (startDateCalendar.get(GregorianCalendar.DAY_OF_WEEK) != endDateCalendar.get(GregorianCalendar.DAY_OF_WEEK)) {
                            startDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
                            startDateCalendar.set(GregorianCalendar.MINUTE, 30);
                            endDateCalendar.setTime(calendarTools.getEndDateTime(startDateCalendar.getTime()));
                        }
                    } else {
                        // With only an end time, the slot is the 30 minutes before it. If that
                        // crosses midnight, for example an end of 00:10 giving a start of 23:40
                        // the day before, the start becomes the beginning of the end day and the
                        // end is set to 00:30 of that day.
                        startDateCalendar.setTime(eventItem.getEndTime());
                        startDateCalendar.add(GregorianCalendar.MINUTE, -30);

                        endDateCalendar.setTime(eventItem.getEndTime());
                        if (startDateCalendar.get(GregorianCalendar.DAY_OF_WEEK) != endDateCalendar.get(GregorianCalendar.DAY_OF_WEEK)) {
                            startDateCalendar.setTime(calendarTools.getDateWithoutTime(endDateCalendar.getTime()));
                            endDateCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                            endDateCalendar.set(GregorianCalendar.MINUTE, 30);
                        }
                    }
                }

                linkCalendarEvent.setStart(startDateCalendar.getTime());
                linkCalendarEvent.setEnd(endDateCalendar.getTime());

                String description = eventItem.getDescription();

                linkCalendarEvent.setCaption(createEventCaption(description));
                linkCalendarEvent.setDescription(description);
                // Events whose end time is already before now get the "tezisEvent-foggoten" style.
                // The comparison is in milliseconds, so an end equal to now still counts as
                // current.
                String styleName = currentDate.getTime() > eventItem.getEndTime().getTime() ?
                        "tezisEvent-foggoten" :
                        "tezisEvent";
                linkCalendarEvent.setStyleName(styleName);
                calendar.addEvent(linkCalendarEvent);
            }
        }
    }

    /**
     * The text is escaped with escapeHtml4 and wrapped in a span only in HTML mode; otherwise it
     * is returned as is.
     */
    protected String createEventCaption(String caption) {
        if (calendar.isEventCaptionAsHtml()) {
            return "<span class=\"thesis-event-caption\">" + StringEscapeUtils.escapeHtml4(caption) + "</span>";
        } else
            return caption;
    }

    /**
     * Shifts the visible range one period forward or back and moves selectedDay by the same
     * amount. The view is judged from the current range length: under 7 days is the day view, up
     * to 14 days is the week view, and anything longer is the month view. isYear overrides all
     * three.
     */
    protected void changePeriod(boolean next, boolean isYear) {
        int direction = next ? 1 : -1;
        // перейти к следущему/предыдущему периоду
        long currentCalDateRange = calendar.getEndDate().getTime() - calendar.getStartDate().getTime();
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(calendar.getStartDate());

        GregorianCalendar endDate = new GregorianCalendar();
        endDate.setTime(calendar.getEndDate());

        if (isYear) {
            startDate.add(GregorianCalendar.YEAR, direction);
            endDate.add(GregorianCalendar.YEAR, direction);
            changeSelectedDay(GregorianCalendar.YEAR, direction);

        } else if (currentCalDateRange < 1000L * 60 * 60 * 24 * 7) {
            // если просматривается вид с днями
            startDate.add(GregorianCalendar.DATE, direction);
            endDate.add(GregorianCalendar.DATE, direction);
            // The loop below adds one more day for each whole day in the range. A range of 2 days
            // 23 hours divides to 2, so the view moves 3 days in total.
            changeSelectedDay(GregorianCalendar.DATE, direction);

            // для отображения периода в больше 1 дня
            for (int i = 0; i < currentCalDateRange / (1000L * 60 * 60 * 24); i++) {
                startDate.add(GregorianCalendar.DATE, direction);
                endDate.add(GregorianCalendar.DATE, direction);
                changeSelectedDay(GregorianCalendar.DATE, direction);
            }

        } else if (currentCalDateRange <= 1000L * 60 * 60 * 24 * 7 * 2) {
            // если просматривается вид с неделями

            startDate.add(GregorianCalendar.WEEK_OF_YEAR, direction);
            endDate.add(GregorianCalendar.WEEK_OF_YEAR, direction);
            // As in the day view, a range of 13 days 23 hours gives one extra step, so the view
            // moves two weeks in total.
            changeSelectedDay(GregorianCalendar.WEEK_OF_YEAR, direction);

            // для отображения периода больше 1 недели
            for (int i = 0; i < currentCalDateRange / (1000L * 60 * 60 * 24 * 7); i++) {
                startDate.add(GregorianCalendar.WEEK_OF_YEAR, direction);
                endDate.add(GregorianCalendar.WEEK_OF_YEAR, direction);
                changeSelectedDay(GregorianCalendar.WEEK_OF_YEAR, direction);
            }
        } else {
            // если просматривается вид с месяцами
            startDate.add(GregorianCalendar.MONTH, direction);

            changeSelectedDay(GregorianCalendar.MONTH, direction);

            // The end date is rebuilt from the old end. Going forward, it moves two months ahead
            // and day 0 then rolls it back to the last day of the month before: March 31 becomes
            // May 31, then April 30. Going back, day 0 of March gives the last day of February.
            // The old end's time of day is kept.
            if (next)
                endDate.add(GregorianCalendar.MONTH, 2);

            endDate.set(GregorianCalendar.DAY_OF_MONTH, 0);
        }

        calendar.setStartDate(startDate.getTime());
        calendar.setEndDate(endDate.getTime());
    }

    /**
     * The selected day moves by value units of the given field. For months it is also set to day 1
     * of the new month, so March 15 moved forward becomes April 1.
     */
    protected void changeSelectedDay(int tipeTimeField, int value) {
        GregorianCalendar selectedDate = new GregorianCalendar();
        selectedDate.setTime(selectedDay);
        selectedDate.add(tipeTimeField, value);

        GregorianCalendar currentDate = new GregorianCalendar();
        currentDate.setTime(timeSource.currentTimestamp());

        if (tipeTimeField == GregorianCalendar.MONTH) {
            selectedDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
        }

        selectedDay = selectedDate.getTime();
    }

    /**
     * Shows Sunday to Saturday and snaps the range to the whole month containing the current start
     * date. roll on DATE changes only the day within the month, so rolling day 1 back by one gives
     * the last day of the same month, for example March 1 becomes March 31. getEndDateTime then
     * extends that date to the end of the day.
     */
    protected void setMonthView() {
        // отображение календаря по месяцам
        calendar.setFirstVisibleDayOfWeek(Calendar.SUNDAY);
        calendar.setLastVisibleDayOfWeek(Calendar.SATURDAY);

        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTime(calendar.getStartDate());
        startDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
        calendar.setStartDate(startDate.getTime());

        GregorianCalendar endDate = new GregorianCalendar();
        endDate.setTime(calendar.getStartDate());
        endDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
        endDate.roll(GregorianCalendar.DATE, -1);
        calendar.setEndDate(calendarTools.getEndDateTime(endDate.getTime()));
    }

    /**
     * Only the start date is formatted. Its first character is upper-cased, which matters for
     * locales whose month names are written in lower case.
     */
    protected String formatDateCaption(Date startDate, Date endDate) {
        String dateString = fmt.format(startDate);
        return dateString.substring(0, 1).toUpperCase() + dateString.substring(1);
    }

    protected void setStartDate(Date date) {
        calendar.setStartDate(date);
    }

    protected void setEndDate(Date date) {
        calendar.setEndDate(date);
    }

    public Datasource getCalendarViewDatasource() {
        return calendarViewDatasource;
    }

    public void setCalendarViewDatasource(CollectionDatasource calendarViewDatasource) {
        this.calendarViewDatasource = calendarViewDatasource;
    }

    /**
     * Fetches the bean on each call. Returns true for administrators and for users holding either
     * of the two chief roles.
     */
    protected boolean isUserDepartmentChiefOrAdmin() {
        UserSessionTools userSessionTools = AppBeans.get(UserSessionTools.class);
        return userSessionTools.isCurrentUserAdministrator() ||
                userSessionTools.isCurrentUserInRole("DepartmentChief") ||
                userSessionTools.isCurrentUserInRole("SubdivisionChief");
    }

    public void setSelectedDay(Date selectedDay) {
        this.selectedDay = selectedDay;
    }

    /**
     * Both dates are formatted as day, month and year, so the time of day is ignored and only the
     * calendar day has to match.
     */
    protected boolean isTodayIsSelectedDay() {
        return dayMonthYearFormat.format(selectedDay).equals(dayMonthYearFormat.format(timeSource.currentTimestamp()));
    }


    @Override
    public void setCalendarStyleName(String calendarStyleName) {
        this.calendarStyleName = calendarStyleName;
    }

    public Component.Alignment getAlignment() {
        return alignment;
    }

    /**
     * The alignment is always stored. It is applied at once only when the component already has a
     * parent that handles alignment.
     */
    @Override
    public void setAlignment(Component.Alignment alignment) {
        this.alignment = alignment;

        com.vaadin.ui.Component parentComponent = component.getParent();
        if (parentComponent instanceof Layout.AlignmentHandler) {
            ((Layout.AlignmentHandler) parentComponent).setComponentAlignment(component, WebWrapperUtils.toVaadinAlignment(alignment));
        }
    }

    public void setMargin(boolean enable) {
        component.setMargin(enable);
    }

    public void setMargin(boolean topEnable, boolean rightEnable, boolean bottomEnable, boolean leftEnable) {
        component.setMargin(new MarginInfo(topEnable, rightEnable, bottomEnable, leftEnable));
    }

    /**
     * Steps back one day at a time from the given date until it reaches currentCalendar's first
     * day of week. The time of day is kept, and a date already on that day is returned unchanged.
     */
    public Date getFirstDateForWeek(Date date) {
        int firstDayOfWeek = currentCalendar.getFirstDayOfWeek();
        currentCalendar.setTime(date);
        while (firstDayOfWeek != currentCalendar.get(Calendar.DAY_OF_WEEK)) {
            currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return currentCalendar.getTime();
    }

    /**
     * Moves one day forward, then on to the next first day of week, then back one day, which gives
     * the last day of the week. With Monday first, a Sunday returns itself (forward to Monday,
     * then back to Sunday), and a Monday returns the following Sunday.
     */
    protected Date getLastDateForWeek(Date date) {
        currentCalendar.setTime(date);
        currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        int firstDayOfWeek = currentCalendar.getFirstDayOfWeek();

        while (firstDayOfWeek != currentCalendar.get(Calendar.DAY_OF_WEEK)) {
            currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        currentCalendar.add(Calendar.DAY_OF_MONTH, -1);
        return currentCalendar.getTime();
    }
}
