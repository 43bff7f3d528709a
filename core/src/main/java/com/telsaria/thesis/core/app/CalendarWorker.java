/*
 * The contract for calendar work: the work calendar, end-time and work-day checks, and event
 * loading. It also creates, finds and removes calendar event items tied to a Card. The create
 * methods come in single-user and multi-user forms, each with an overload that adds a
 * sendNotification flag. CalendarServiceBean forwards only the work-calendar, event-loading, ICS
 * and link methods. The create, find-item and remove-participant or remove-item methods are not
 * reached through that service.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.CalendarLink;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface CalendarWorker {

    /**
     * The bean name for this worker. Its prefix differs from the thesis_ name of the service that
     * uses it.
     */
    String NAME = "psb_CalendarWorker";

    List<String> getWorkCalendar();

    Date getEndTime(Date startDate);

    boolean isDateWorkDay(Date date);

    List<CalendarEventItem> loadCalendarEvents(Date start, Date end, User user, String lang);

    byte[] generateICSFile(String fullFilePath);

    CalendarEventItem createCalendarEventItem(Card card, User fromUser, Date startDate, Date endDate, Entity attachedEntity);

    CalendarEventItem createCalendarEventItem(Card card, User fromUser, Date startDate, Date endDate, Entity attachedEntity, boolean sendNotification);

    CalendarEventItem createCalendarEventItems(Card card, List<User> fromUsers, Date startDate, Date endDate, Entity attachedEntity);

    CalendarEventItem findCalendarEventItem(Card targetCard, UUID calendarEventItemUUID);

    CalendarEventItem createCalendarEventItems(Card card, List<User> fromUsers, Date startDate, Date endDate, Entity attachedEntity, boolean sendNotification);

    void removeCalendarParticipant(Card card, UUID calEventItemUUID, User user);

    void removeCalendarEventItem(Card card, UUID calendarEventItemUUID);

    CalendarLink findCalendarLinkByIcsName(String icsName);

    CalendarLink findCalendarLinkByUser(User user);

    void saveCalendarLink(String icsName);
}
