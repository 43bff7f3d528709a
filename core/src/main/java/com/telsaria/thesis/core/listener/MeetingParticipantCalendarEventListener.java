/*
 * Adds or removes one participant's calendar entry as MeetingParticipant rows are inserted or
 * deleted, through CalendarWorker. Insertion follows the meeting document's own rules: templates,
 * versions and protocol-status documents get no entry. Deletion only requires a user, and it
 * removes that user from the document's event whatever the document's status.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CalendarWorker;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingTypes;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Creates and removes {@link com.telsaria.thesis.core.entity.CalendarEventItem} records depending on
 * {@link MeetingParticipant} create/delete.
 */
@Component("thesis_MeetingParticipantCalendarEventListener")
public class MeetingParticipantCalendarEventListener
        implements BeforeInsertEntityListener<MeetingParticipant>, BeforeDeleteEntityListener<MeetingParticipant> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected CalendarWorker calendarWorker;

    public MeetingParticipantCalendarEventListener() {
    }

    @Override
    public void onBeforeDelete(MeetingParticipant entity, EntityManager em) {
        // A participant without a user is skipped. Otherwise the event is identified by the owning
        // document and its id.
        if (entity.getUser() != null) {
            MeetingDoc doc = entity.getMeetingDoc();
            calendarWorker.removeCalendarParticipant(doc,
                    doc.getId(),
                    entity.getUser());
        }
    }

    @Override
    public void onBeforeInsert(MeetingParticipant entity, EntityManager em) {
        User user = entity.getUser();
        if (user != null) {
            MeetingDoc meetingDoc = entity.getMeetingDoc();

            // These checks run only once a user is present, and they test the owning meeting
            // document, not the participant.
            if (meetingDoc.isTemplateInstance() || meetingDoc.getVersionOf() != null)
                return;

            if (MeetingTypes.PROTOCOL.equals(meetingDoc.getStatus()))
                return;

            // A single item is created for this user, using the document's start and end times.
            calendarWorker.createCalendarEventItem(meetingDoc,
                    user,
                    meetingDoc.getDateTime(),
                    meetingDoc.getEndDateTime(),
                    meetingDoc);
        }
    }
}
