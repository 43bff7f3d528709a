package com.telsaria.thesis.web.toolkit.ui;

import com.vaadin.v7.ui.Calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calendar of the project's calendar screens over the Vaadin calendar: it also keeps the work calendar (the
 * working days as the calendar service gives them) the caption of the "more events" link and
 * whether it is the compact (small) calendar.
 */
public class ThesisCalendar extends Calendar {

    protected List<String> workCalendar = Collections.emptyList();
    protected String moreMsgFormat;
    protected boolean simple;

    public void setWorkCalendar(List<String> workCalendar) {
        this.workCalendar = workCalendar == null ? Collections.emptyList() : new ArrayList<>(workCalendar);
        markAsDirty();
    }

    /** The compact month view of the small calendars. */
    public void setSimple(boolean simple) {
        this.simple = simple;
        if (simple) {
            addStyleName("thesis-calendar-simple");
        } else {
            removeStyleName("thesis-calendar-simple");
        }
    }

    public void setMoreMsgFormat(String moreMsgFormat) {
        this.moreMsgFormat = moreMsgFormat;
        markAsDirty();
    }
}
