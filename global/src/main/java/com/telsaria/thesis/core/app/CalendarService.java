/*
 * Service contract for work-calendar queries, deadline end-time calculation, loading calendar
 * events, ICS file generation, and finding or saving calendar links.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.CalendarLink;

import javax.annotation.Nullable;
import java.util.Date;
import java.util.List;

public interface CalendarService {

    String NAME = "thesis_CalendarService";

    List<String> getWorkCalendar();

    /**
     * Возвращает конец дедлайна вычисленный с учетом заданного расписания рабочих дней
     */
    Date getEndTime(Date startTime);

    boolean isDateWorkDay(Date aDate);

    /**
     * The user and the filter may both be null; the start and end dates bound the loaded events.
     */
    List<CalendarEventItem> loadCalendarEvents(Date startDate, Date endDate, @Nullable User user, @Nullable String filter);

    /**
     * Takes ICS text and returns the file content as bytes.
     */
    byte[] generateICSFile(String ics);

    CalendarLink findCalendarLinkByIcsName(String icsName);

    CalendarLink findCalendarLinkByUser(User user);

    void saveCalendarLink(String id);

}
