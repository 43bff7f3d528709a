/*
 * When a meeting participant is inserted, this listener grants that participant's user a
 * meeting-participant permit on the meeting document. When the participant is deleted, it revokes
 * the same permit. Both callbacks skip participants with no user and participants whose document
 * is a template instance, so insert and delete act on the same set of participants.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.entity.CardAclCodes;
import com.telsaria.thesis.core.entity.MeetingParticipant;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_MeetingParticipantEntityListener")
public class MeetingParticipantEntityListener
        implements BeforeInsertEntityListener<MeetingParticipant>, BeforeDeleteEntityListener<MeetingParticipant> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    public MeetingParticipantEntityListener() {
    }

    @Override
    public void onBeforeDelete(MeetingParticipant entity, EntityManager em) {
        // Template instances get no permits, and deletion mirrors insertion so the permit from
        // insert is removed.
        if (entity == null || entity.getUser() == null || entity.getMeetingDoc().isTemplateInstance())
            return;

        // The value 10 passed here must stay equal to the one passed to permitUser below.
        cardSecurityAPI.deletePermitsForUser(null,
                entity.getMeetingDoc(),
                entity.getUser(),
                CardAclCodes.MEETING_PARTICIPANT);
    }

    @Override
    public void onBeforeInsert(MeetingParticipant entity, EntityManager em) {
        // This guard is the same as the one in onBeforeDelete. Keeping them identical means a
        // participant whose permit was skipped on insert is also skipped on delete.
        if (entity == null || entity.getUser() == null || entity.getMeetingDoc().isTemplateInstance())
            return;

        // The null first argument, the document, the user and the MEETING_PARTICIPANT code must
        // match the deletePermitsForUser call, so that delete removes exactly the permit created
        // here.
        cardSecurityAPI.permitUser(null,
                entity.getMeetingDoc(),
                entity.getUser(),
                CardAclCodes.MEETING_PARTICIPANT);
    }
}
