/*
 * Keeps calendar event items in step with a meeting document through CalendarWorker. Templates,
 * versions of other documents and documents in protocol status get no calendar changes. On update,
 * a status change either removes the event (protocol) or creates items for the role users and all
 * participants. Otherwise, time changes move the existing event, and changes to the three role
 * fields swap the affected users. getModifiedUsers is the shared helper that turns field names
 * into role users.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CalendarWorker;
import com.telsaria.thesis.core.entity.CalendarEventItem;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Creates and removes {@link CalendarEventItem} records depending on {@link MeetingDoc} create/delete/status.
 */
@Component("thesis_MeetingDocCalendarEventListener")
public class MeetingDocCalendarEventListener
        implements BeforeInsertEntityListener<MeetingDoc>, BeforeUpdateEntityListener<MeetingDoc>, BeforeDeleteEntityListener<MeetingDoc> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected CalendarWorker calendarWorker;

    /**
     * These role fields each hold a single user, and getModifiedUsers considers only these fields.
     */
    protected final static List<String> USER_FIELDS = Arrays.asList("chairman", "secretary", "initiator");

    @Override
    public void onBeforeDelete(MeetingDoc entity, EntityManager em) {
        if (entity.isTemplateInstance() || entity.getVersionOf() != null)
            return;

        if (MeetingTypes.PROTOCOL.equals(entity.getStatus()))
            return;

        // Removal is keyed by the document and its id.
        calendarWorker.removeCalendarEventItem(entity, entity.getId());
    }

    @Override
    public void onBeforeInsert(MeetingDoc entity, EntityManager em) {
        if (entity.isTemplateInstance() || entity.getVersionOf() != null)
            return;

        if (MeetingTypes.PROTOCOL.equals(entity.getStatus()))
            return;

        calendarWorker.createCalendarEventItems(entity,
                getUsers(entity).collect(Collectors.toList()),
                entity.getDateTime(),
                entity.getEndDateTime(),
                entity);
    }

    @Override
    public void onBeforeUpdate(MeetingDoc entity, EntityManager em) {
        if (!entity.isTemplateInstance() && entity.getVersionOf() == null) {
            // The dirty fields decide which branch runs. Status takes precedence, so time or role
            // edits made together with a status change are handled only by the status branch.
            Set<String> dirtyFields = persistence.getTools().getDirtyFields(entity);

            if (dirtyFields.contains("status")) {
                if (MeetingTypes.PROTOCOL.equals(entity.getStatus())) {
                    calendarWorker.removeCalendarEventItem(entity, entity.getId());
                } else {
                    // The users are collected into an ArrayList so participants can be appended
                    // after the role users.
                    final List<User> users = getUsers(entity).collect(Collectors.toCollection(ArrayList::new));
                    Set<MeetingParticipant> participants = entity.getParticipants();
                    for (MeetingParticipant participant : participants) {
                        users.add(participant.getUser());
                    }

                    calendarWorker.createCalendarEventItems(entity,
                            users,
                            entity.getDateTime(),
                            entity.getEndDateTime(),
                            entity);
                }
            } else {
                if (!MeetingTypes.PROTOCOL.equals(entity.getStatus())) {
                    // A change to any of the three timing fields moves the existing event. If no
                    // event item is found, nothing is created here.
                    if (CollectionUtils.containsAny(dirtyFields, Arrays.asList("dateTime", "timeUnit", "duration"))) {
                        CalendarEventItem eventItem = calendarWorker.findCalendarEventItem(entity, entity.getId());
                        if (eventItem != null) {
                            eventItem.setStartTime(entity.getDateTime());
                            eventItem.setEndTime(entity.getEndDateTime());
                            em.persist(eventItem);
                        }
                    }

                    // Only dirty role fields are mapped. For example, with dirty fields {chairman,
                    // duration}, oldUsers holds the previous chairman and newUsers the current
                    // one, each only if it is not null.
                    Stream<User> oldUsers = getModifiedUsers(entity, dirtyFields, true);
                    List<User> newUsers = getModifiedUsers(entity, dirtyFields, false).collect(Collectors.toList());

                    // The old-user stream is lazy and is consumed here, after newUsers was
                    // collected, so removals run before the new items are created.
                    oldUsers.forEach(oldUser -> calendarWorker.removeCalendarParticipant(entity, entity.getId(), oldUser));

                    calendarWorker.createCalendarEventItems(entity,
                            newUsers,
                            entity.getDateTime(),
                            entity.getEndDateTime(),
                            entity);
                }
            }
        }
    }

    /**
     * Returns the current, non-null users of all three role fields.
     */
    protected Stream<User> getUsers(MeetingDoc meetingDoc) {
        return getModifiedUsers(meetingDoc, USER_FIELDS, false);
    }

    /**
     * Fields outside USER_FIELDS are dropped. oldValue selects the value from the persistence
     * tools' getOldValue instead of the current value, and nulls are filtered out. The stream is
     * lazy, so values are read only when it is consumed.
     */
    protected Stream<User> getModifiedUsers(MeetingDoc meetingDoc, Collection<String> fields, boolean oldValue) {
        return fields
                .stream()
                .filter(USER_FIELDS::contains)
                .map(field ->
                        oldValue ?
                                (User) persistence.getTools().getOldValue(meetingDoc, field) :
                                (User) meetingDoc.getValue(field))
                .filter(Objects::nonNull);
    }
}
