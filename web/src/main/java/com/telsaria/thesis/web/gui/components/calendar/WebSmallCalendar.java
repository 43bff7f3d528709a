/*
 * Builds a compact month calendar: a header row of navigation buttons around a centred month
 * caption, placed above the calendar grid in the inherited layout. init assembles the header,
 * wires each button to changePeriod with a direction and a month-or-year flag, and seeds the
 * calendar from the current time. changePeriod and setMonthView keep the caption in step with the
 * calendar's visible range, and changePeriod reloads events for the session user after every move.
 * setHaveYearButtons only has an effect when called before init, because init reads the flag to
 * decide which buttons to build.
 */
package com.telsaria.thesis.web.gui.components.calendar;

import com.telsaria.cuba.gui.data.Datasource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.v7.ui.Calendar;
import com.vaadin.v7.ui.HorizontalLayout;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

public class WebSmallCalendar extends WebAbstractCalendar {

    private Button prevMonthButton;
    private Button prevYearButton;
    private Label monthLabel;
    private Button nextMonthButton;
    private Button nextYearButton;
    private HorizontalLayout calendarHeader;
    /**
     * Read only inside init; true puts year buttons on both outer ends of the header and keeps
     * header spacing on.
     */
    private boolean isHaveYearButtons = true;

    @Override
    public Datasource getCalendarViewDatasource() {
        return calendarViewDatasource;
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public void init() {
        // Runs before the header is built; the code below relies on calendar, component and
        // calendarStyleName from the base class.
        super.init();
        calendarHeader = new HorizontalLayout();
        calendarHeader.setSpacing(true);

        prevMonthButton = new Button();
        nextMonthButton = new Button();
        monthLabel = new Label();
        monthLabel.setStyleName(calendarStyleName);

        setButtonStyle(prevMonthButton, calendarStyleName + "-prevmonth");
        setButtonStyle(nextMonthButton, calendarStyleName + "-nextmonth");

        // The year buttons exist only when the flag is set; otherwise prevYearButton and
        // nextYearButton stay null, which is why each later use is guarded by the same flag.
        if (isHaveYearButtons) {
            prevYearButton = new Button();
            nextYearButton = new Button();
            setButtonStyle(prevYearButton, calendarStyleName + "-prevyear");
            setButtonStyle(nextYearButton, calendarStyleName + "-nextyear");
            // changePeriod(next, isYear): the first argument picks forward or back, the second
            // picks year steps instead of month steps.
            nextYearButton.addClickListener((Button.ClickListener & Serializable) event -> WebSmallCalendar.this.changePeriod(true, true));
            prevYearButton.addClickListener((Button.ClickListener & Serializable) event -> WebSmallCalendar.this.changePeriod(false, true));
        }
        nextMonthButton.addClickListener((Button.ClickListener & Serializable) event -> WebSmallCalendar.this.changePeriod(true, false));
        prevMonthButton.addClickListener((Button.ClickListener & Serializable) event -> WebSmallCalendar.this.changePeriod(false, false));
        calendarHeader.setWidth("100%");
        if (isHaveYearButtons) {
            calendarHeader.addComponent(prevYearButton);
        }
        calendarHeader.addComponent(prevMonthButton);
        calendarHeader.addComponent(monthLabel);
        calendarHeader.addComponent(nextMonthButton);
        if (isHaveYearButtons) {
            calendarHeader.addComponent(nextYearButton);
        }
        calendarHeader.setMargin(true);
        // Replaces the setSpacing(true) above, so spacing is dropped when there are no year
        // buttons.
        calendarHeader.setSpacing(isHaveYearButtons);

        calendarHeader.setStyleName(calendarStyleName);

        // An expand ratio of 1 on the label alone gives it all the spare width, pushing the
        // buttons to the edges.
        calendarHeader.setExpandRatio(monthLabel, 1.0f);
        calendarHeader.setComponentAlignment(monthLabel, com.vaadin.ui.Alignment.MIDDLE_CENTER);

        // Without year buttons, the month buttons are shortened to 12px and pinned to the bottom
        // corners of the header.
        if (!isHaveYearButtons) {
            nextMonthButton.setHeight("12px");
            prevMonthButton.setHeight("12px");
            calendarHeader.setComponentAlignment(prevMonthButton, com.vaadin.ui.Alignment.BOTTOM_LEFT);
            calendarHeader.setComponentAlignment(nextMonthButton, com.vaadin.ui.Alignment.BOTTOM_RIGHT);
        }

        Label spacerLabel = new Label();
        spacerLabel.setHeight("5px");
        spacerLabel.addStyleName(calendarStyleName + "-spacer");

        component.addComponent(calendarHeader);
        component.addComponent(spacerLabel);
        component.addComponent(calendar);
        component.setExpandRatio(calendar, 1);

        // The start date is taken from the time source before setMonthView() is called, and the
        // caption is then formatted from that start date alone.
        calendar.setStartDate(timeSource.currentTimestamp());
        setMonthView();
        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getStartDate()));
    }

    @Override
    protected void initCalendar() {
        super.initCalendar();
        calendar.setSimple(true);
    }

    @Override
    public void setWidth(String width) {
        // The width goes to the inner calendar as well as to the outer component.
        calendar.setWidth(width);
        super.setWidth(width);
    }


    /**
     * Shows the whole month that contains startDate. Example: for 15 March the start becomes 1
     * March; the end copy is also set to 1 March and rolled back one day, and because roll wraps
     * within the month field it lands on 31 March, which calendarTools.getEndDateTime turns into
     * the end date. First and last visible weekdays 1 and 7 keep every weekday column.
     */
    protected void setMonthView(Date startDate) {
        GregorianCalendar startDateCalendar = new GregorianCalendar();
        GregorianCalendar endDateCalendar = new GregorianCalendar();
        calendar.setFirstVisibleDayOfWeek(1);
        calendar.setLastVisibleDayOfWeek(7);

        startDateCalendar.setTime(startDate);
        startDateCalendar.set(GregorianCalendar.DATE, 1);
        calendar.setStartDate(startDateCalendar.getTime());

        endDateCalendar.setTime(startDate);
        endDateCalendar.set(GregorianCalendar.DATE, 1);
        endDateCalendar.roll(GregorianCalendar.DATE, -1);
        calendar.setEndDate(calendarTools.getEndDateTime(endDateCalendar.getTime()));

        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));
    }

    @Override
    protected void changePeriod(boolean next, boolean isYear) {
        super.changePeriod(next, isYear);
        monthLabel.setValue(formatDateCaption(calendar.getStartDate(), calendar.getEndDate()));

        refreshCalendarEvents(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
    }

    /**
     * Null or empty style names are skipped instead of being added.
     */
    protected void setButtonStyle(Button button, String styleName) {
        if (StringUtils.isNotEmpty(styleName))
            button.addStyleName(styleName);
    }

    public void setHaveYearButtons(boolean isHaveYearButtons) {
        this.isHaveYearButtons = isHaveYearButtons;
    }
}
