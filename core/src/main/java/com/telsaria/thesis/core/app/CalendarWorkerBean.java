/*
 * Keeps calendar event items tied to a card and an attached entity, with one participant record
 * per user, and reads them back for a user and a period. Items are located through findItems by
 * card id plus the entity id in string form; the create, find and remove methods all share that
 * lookup. loadCalendarEvents serves the calendar screens and also generateICSFile, which locates
 * the user through a calendar link named in a path. Work-calendar questions go to WorkCalendarAPI,
 * checked day by day or minute by minute. Each public method that touches the database opens its
 * own transaction.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.CalendarEventParticipant;
import com.telsaria.thesis.core.entity.CalendarLink;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.Card;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Calendar event items of cards (one per assignment or meeting, with its users as participants), the users'
 * calendar links and the work calendar as the calendar screens read it.
 */
@Component(CalendarWorker.NAME)
public class CalendarWorkerBean implements CalendarWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected WorkCalendarAPI workCalendar;

    /** The non-working days of the current year, as yyyy-MM-dd. */
    @Override
    public List<String> getWorkCalendar() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        int year = day.get(Calendar.YEAR);
        // Clearing resets every field, so the start is exactly noon of January 1 with zero
        // minutes, seconds and milliseconds.
        day.clear();
        // Noon keeps each step inside its own date even when adding a day crosses an hour moved by
        // daylight saving.
        day.set(year, Calendar.JANUARY, 1, 12, 0);
        List<String> days = new ArrayList<>();
        // Runs 365 or 366 times and stops once adding a day rolls into the next year.
        while (day.get(Calendar.YEAR) == year) {
            if (!workCalendar.isDateWorkDay(day.getTime()))
                days.add(format.format(day.getTime()));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /** The end of the working time of the date's day (to the minute); null on a day without working time. */
    @Override
    public Date getEndTime(Date startDate) {
        Calendar time = Calendar.getInstance();
        time.setTime(startDate);
        // Starts at 23:59:00 of the given date and walks back one minute at a time.
        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 59);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Checks at most 1440 minutes, from 23:59 down to 00:00.
        for (int minute = 24 * 60 - 1; minute >= 0; minute--) {
            if (workCalendar.isTimeWorkTime(time.getTime())) {
                // Returns the minute after the last working minute. For example, if 17:59 is the
                // last working minute, the result is 18:00; if 23:59 is working time, it is 00:00
                // of the next day.
                time.add(Calendar.MINUTE, 1);
                return time.getTime();
            }
            time.add(Calendar.MINUTE, -1);
        }
        return null;
    }

    @Override
    public boolean isDateWorkDay(Date date) {
        return workCalendar.isDateWorkDay(date);
    }

    /** The user's event items that touch the period, each described by its card. */
    @Override
    public List<CalendarEventItem> loadCalendarEvents(Date start, Date end, User user, String lang) {
        try (Transaction tx = persistence.createTransaction()) {
            // Overlap test: an item matches if its end or its start lies inside the period, or if
            // it spans the whole period. For a period of 10:00–12:00, items of 09:00–10:30,
            // 11:00–13:00 and 08:00–13:00 all match. An item with both times null never matches.
            // The distinct keyword keeps one row per item even when the user has several
            // participant rows on it.
            List<CalendarEventItem> items = persistence.getEntityManager().createQuery(
                    "select distinct i from ts$CalendarEventItem i join i.participants p where p.user.id = :user"
                            + " and ((i.endTime >= :start and i.endTime <= :end) or (i.startTime >= :start and i.startTime <= :end)"
                            + " or (i.startTime < :start and i.endTime > :end))", CalendarEventItem.class)
                    .setParameter("user", user.getId())
                    .setParameter("start", start)
                    .setParameter("end", end)
                    .getResultList();
            for (CalendarEventItem item : items) {
                // Items without a card keep whatever description they already have.
                if (item.getCard() != null)
                    item.setDescription(item.getCard().getDescription());
                // Touching the list loads the participants while the transaction is open, for
                // callers that read them afterwards.
                item.getParticipants().size();
            }
            tx.commit();
            return items;
        }
    }

    /** The iCalendar text of the events of the user whose calendar link names a segment of the path ({@code <icsName>[/THESIS.ics]}). */
    @Override
    public byte[] generateICSFile(String fullFilePath) {
        CalendarLink link = null;
        // Backslashes become slashes, and each non-empty segment is looked up in turn until one
        // names a link. For "\abc\THESIS.ics", "abc" is tried first, and "THESIS.ics" only if
        // "abc" names no link.
        for (String segment : fullFilePath.replace('\\', '/').split("/")) {
            if (link == null && !segment.isEmpty())
                link = findCalendarLinkByIcsName(segment);
        }
        // Null when no segment names a calendar link.
        if (link == null)
            return null;
        // Event times are written in UTC with a trailing Z, independent of the server's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//thesis//calendar//EN\r\n");
        // The window runs from one year before now to one year after, and is passed to
        // loadCalendarEvents with a null language.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.YEAR, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.YEAR, 1);
        for (CalendarEventItem item : loadCalendarEvents(from.getTime(), to.getTime(), link.getUser(), null)) {
            // An item with only one of its times gets a zero-length event at that time; only items
            // with neither time are skipped.
            Date end = item.getEndTime() != null ? item.getEndTime() : item.getStartTime();
            Date start = item.getStartTime() != null ? item.getStartTime() : end;
            if (start == null)
                continue;
            // The item id serves as the event UID, so the same item keeps its identity across
            // downloads; DTSTAMP is the generation time. Lines end with CRLF as iCalendar
            // requires.
            ics.append("BEGIN:VEVENT\r\nUID:").append(item.getId()).append("\r\nDTSTAMP:").append(utc.format(new Date()))
                    .append("\r\nDTSTART:").append(utc.format(start)).append("\r\nDTEND:").append(utc.format(end))
                    .append("\r\nSUMMARY:").append(escape(item.getDescription())).append("\r\nEND:VEVENT\r\n");
        }
        ics.append("END:VCALENDAR\r\n");
        return ics.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        // Backslashes are doubled first, so the escapes added afterwards are not doubled again;
        // every kind of line break becomes a literal \n. For example, "a;b\r\nc" becomes
        // "a\;b\nc", and null becomes an empty string.
        return text == null ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n")
                .replace("\r", "\\n").replace("\n", "\\n");
    }

    @Override
    public CalendarEventItem createCalendarEventItem(Card card, User fromUser, Date startDate, Date endDate, Entity attachedEntity) {
        // Single-user overload without notification; delegates through the single-user variant
        // with sendNotification false.
        return createCalendarEventItem(card, fromUser, startDate, endDate, attachedEntity, false);
    }

    @Override
    public CalendarEventItem createCalendarEventItem(Card card, User fromUser, Date startDate, Date endDate, Entity attachedEntity,
                                                     boolean sendNotification) {
        // Wraps the one user in a list, so all creation goes through createCalendarEventItems.
        return createCalendarEventItems(card, Collections.singletonList(fromUser), startDate, endDate, attachedEntity, sendNotification);
    }

    @Override
    public CalendarEventItem createCalendarEventItems(Card card, List<User> fromUsers, Date startDate, Date endDate, Entity attachedEntity) {
        return createCalendarEventItems(card, fromUsers, startDate, endDate, attachedEntity, false);
    }

    /**
     * The one item of the card and the entity (an assignment, a meeting), made at the first call and moved to the dates
     * at a later one, with each user once as a participant.
     */
    @Override
    public CalendarEventItem createCalendarEventItems(Card card, List<User> fromUsers, Date startDate, Date endDate,
                                                      Entity attachedEntity, boolean sendNotification) {
        try (Transaction tx = persistence.getTransaction()) {
            EntityManager em = persistence.getEntityManager();
            // Without an attached entity, a new item is always made. An attached entity must have
            // a UUID id, because of the cast.
            List<CalendarEventItem> items = attachedEntity == null ? Collections.emptyList()
                    : findItems(card, (UUID) attachedEntity.getId());
            // If several items match the card and entity, the first is reused and its times are
            // overwritten.
            CalendarEventItem item = items.isEmpty() ? metadata.create(CalendarEventItem.class) : items.get(0);
            item.setCard(card);
            item.setStartTime(startDate);
            item.setEndTime(endDate);
            if (attachedEntity != null) {
                item.setParentEntityName(metadata.getClassNN(attachedEntity.getClass()).getName());
                item.setParentEntityId(attachedEntity.getId().toString());
            }
            // Existing participants are kept in a fresh copy; only the users added here are
            // persisted below.
            List<CalendarEventParticipant> participants = new ArrayList<>(items.isEmpty() ? Collections.emptyList()
                    : item.getParticipants());
            List<CalendarEventParticipant> added = new ArrayList<>();
            for (User user : fromUsers) {
                // Null users and users already present, compared by id, are skipped. For example,
                // [A, A, null] on a new item yields a single participant, A.
                if (user == null || participants.stream().anyMatch(p -> user.getId().equals(p.getUser().getId())))
                    continue;
                CalendarEventParticipant participant = metadata.create(CalendarEventParticipant.class);
                participant.setEventItem(item);
                participant.setUser(user);
                participants.add(participant);
                added.add(participant);
            }
            item.setParticipants(participants);
            // Only a new item is persisted; a reused one was loaded in this transaction and its
            // changes are written at commit.
            if (items.isEmpty())
                em.persist(item);
            for (CalendarEventParticipant participant : added)
                em.persist(participant);
            tx.commit();
            return item;
        }
    }

    @Override
    public CalendarEventItem findCalendarEventItem(Card targetCard, UUID calendarEventItemUUID) {
        // The UUID is compared with the item's parent entity id, not the item's own id; the result
        // is the first match or null.
        List<CalendarEventItem> items = findItems(targetCard, calendarEventItemUUID);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Matches the stored parentEntityId against entityId.toString(), the same form
     * createCalendarEventItems writes.
     */
    protected List<CalendarEventItem> findItems(Card card, UUID entityId) {
        try (Transaction tx = persistence.getTransaction()) {
            List<CalendarEventItem> items = persistence.getEntityManager().createQuery(
                    "select i from ts$CalendarEventItem i where i.card.id = :card and i.parentEntityId = :entityId",
                    CalendarEventItem.class)
                    .setParameter("card", card.getId())
                    .setParameter("entityId", entityId.toString())
                    .getResultList();
            tx.commit();
            return items;
        }
    }

    @Override
    public void removeCalendarParticipant(Card card, UUID calEventItemUUID, User user) {
        try (Transaction tx = persistence.getTransaction()) {
            EntityManager em = persistence.getEntityManager();
            for (CalendarEventItem item : findItems(card, calEventItemUUID)) {
                // Iterates over a copy so that removing from the item's own list does not disturb
                // the loop.
                for (CalendarEventParticipant participant : new ArrayList<>(item.getParticipants())) {
                    // Users are compared with equals; a participant without a user is left in
                    // place.
                    if (participant.getUser() != null && participant.getUser().equals(user)) {
                        item.getParticipants().remove(participant);
                        em.remove(participant);
                    }
                }
            }
            tx.commit();
        }
    }

    @Override
    public void removeCalendarEventItem(Card card, UUID calendarEventItemUUID) {
        // A null card removes nothing and opens no transaction.
        if (card == null)
            return;
        try (Transaction tx = persistence.getTransaction()) {
            EntityManager em = persistence.getEntityManager();
            for (CalendarEventItem item : findItems(card, calendarEventItemUUID)) {
                // Every participant is removed explicitly before its item.
                for (CalendarEventParticipant participant : item.getParticipants())
                    em.remove(participant);
                em.remove(item);
            }
            tx.commit();
        }
    }

    @Override
    public CalendarLink findCalendarLinkByIcsName(String icsName) {
        try (Transaction tx = persistence.createTransaction()) {
            List<CalendarLink> links = persistence.getEntityManager().createQuery(
                    "select l from ts$CalendarLink l where l.icsName = :icsName", CalendarLink.class)
                    .setParameter("icsName", icsName)
                    .getResultList();
            // Touching the login loads the link's user before the transaction closes, so
            // generateICSFile can use it afterwards.
            if (!links.isEmpty() && links.get(0).getUser() != null)
                links.get(0).getUser().getLogin();
            tx.commit();
            // With several links of the same name, the first is returned.
            return links.isEmpty() ? null : links.get(0);
        }
    }

    @Override
    public CalendarLink findCalendarLinkByUser(User user) {
        try (Transaction tx = persistence.createTransaction()) {
            List<CalendarLink> links = persistence.getEntityManager().createQuery(
                    "select l from ts$CalendarLink l where l.user.id = :user", CalendarLink.class)
                    .setParameter("user", user.getId())
                    .getResultList();
            tx.commit();
            return links.isEmpty() ? null : links.get(0);
        }
    }

    /** Gives the session's user the link of that name, in place of the one they had. */
    @Override
    public void saveCalendarLink(String icsName) {
        // The link always belongs to the user of the current session.
        User user = userSessionSource.getUserSession().getUser();
        try (Transaction tx = persistence.createTransaction()) {
            EntityManager em = persistence.getEntityManager();
            List<CalendarLink> links = em.createQuery(
                    "select l from ts$CalendarLink l where l.user.id = :user", CalendarLink.class)
                    .setParameter("user", user.getId())
                    .getResultList();
            // An existing link of the user is renamed; only a user with no link gets a new one,
            // which is persisted below.
            CalendarLink link = links.isEmpty() ? metadata.create(CalendarLink.class) : links.get(0);
            // getReference points at the user by id without loading the user's fields.
            link.setUser(em.getReference(User.class, user.getId()));
            link.setIcsName(icsName);
            if (links.isEmpty())
                em.persist(link);
            tx.commit();
        }
    }
}
