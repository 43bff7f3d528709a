/*
 * Limits meeting documents so that starting a process needs the meetingdoc_creator role. Exactly
 * one endorsement process code is excluded, depending on whether the status is PROTOCOL.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingTypes;

import java.util.List;

import javax.annotation.ManagedBean;

@ManagedBean(MeetingDocProcessActionsManager.NAME)
public class MeetingDocProcessActionsManager<T extends MeetingDoc>
        extends DefaultDocProcessActionsManager<T> {

    public static final String NAME = "ts_meetingDocProcessActionsManager";

    @Override
    public boolean isStartProcessEnabled(T card) {
        return super.isStartProcessEnabled(card)
                && userSessionTools.isCurrentUserInRole("meetingdoc_creator");
    }

    @Override
    public List<String> getExcludedProcessCodes(T card) {
        List<String> excludedProcesses = super.getExcludedProcessCodes(card);
        // Any status other than PROTOCOL, including null, excludes ProtocolEndorsement and leaves
        // AgendaEndorsement available.
        if (MeetingTypes.PROTOCOL.equals(card.getStatus())) {
            excludedProcesses.add("AgendaEndorsement");
        } else {
            excludedProcesses.add("ProtocolEndorsement");
        }
        return excludedProcesses;
    }
}
