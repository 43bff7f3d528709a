/*
 * A Spring calendar service. It covers the work calendar, end-time calculation and work-day
 * checks, event loading for a user and language, ICS file generation, and calendar links. Each
 * method forwards its arguments unchanged to the injected CalendarWorker.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.CalendarLink;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_CalendarService")
public class CalendarServiceBean implements CalendarService {

    private static final String DATE_FORMAT = "HH:mm";

    @Inject
    protected CalendarWorker calendarWorker;

    @Override
    public List<String> getWorkCalendar() {
        return calendarWorker.getWorkCalendar();
    }

    @Override
    public Date getEndTime(Date startDate) {
        return calendarWorker.getEndTime(startDate);
    }

    @Override
    public boolean isDateWorkDay(Date date) {
        return calendarWorker.isDateWorkDay(date);
    }

    @Override
    public List<CalendarEventItem> loadCalendarEvents(Date start, Date end, User user, String lang) {
        return calendarWorker.loadCalendarEvents(start, end, user, lang);
    }

    /**
     * The ICS name passed here arrives at the worker method whose parameter is named fullFilePath.
     */
    @Override
    public byte[] generateICSFile(String icsName) {
        return calendarWorker.generateICSFile(icsName);
    }

    @Override
    public CalendarLink findCalendarLinkByIcsName(String icsName) {
        return calendarWorker.findCalendarLinkByIcsName(icsName);
    }

    @Override
    public CalendarLink findCalendarLinkByUser(User user) {
        return calendarWorker.findCalendarLinkByUser(user);
    }

    /**
     * Returns nothing, so the caller gets no saved link back and has to look it up with
     * findCalendarLinkByIcsName.
     */
    @Override
    public void saveCalendarLink(String icsName) {
        calendarWorker.saveCalendarLink(icsName);
    }
}
