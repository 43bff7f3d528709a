/*
 * Declares sending a meeting notification for a MeetingDoc, with a boolean result.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.MeetingDoc;

public interface MeetingDocService {
    String NAME = "thesis_MeetingService";

    boolean sendNotificationAboutMeeting(MeetingDoc doc);
}
