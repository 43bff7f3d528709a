package com.telsaria.thesis.web.ui.meetingparticipant;

import com.telsaria.cuba.gui.data.impl.CustomCollectionDatasource;
import com.telsaria.thesis.core.entity.MeetingParticipant;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/** The participants' window's datasource: the copies of the meeting's participants it is refreshed with ("loadedMembers"). */
public class MeetingParticipantsDatasource extends CustomCollectionDatasource<MeetingParticipant, UUID> {
    @Override
    @SuppressWarnings("unchecked")
    protected Collection<MeetingParticipant> getEntities(Map<String, Object> params) {
        return (Collection<MeetingParticipant>) params.get("loadedMembers");
    }
}
