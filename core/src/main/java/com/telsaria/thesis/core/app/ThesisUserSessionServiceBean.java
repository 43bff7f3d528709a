/*
 * Extends the user session service to keep SessionMessagesCheckCache in step with message
 * delivery. Posting a message marks each target session true, and fetching messages marks the
 * current session false.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.app.UserSessionServiceBean;
import com.telsaria.thesis.core.annotation.InheritedService;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

@InheritedService
public class ThesisUserSessionServiceBean extends UserSessionServiceBean {

    @Inject
    protected SessionMessagesCheckCache sessionMessagesCheckCache;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void postMessage(List<UUID> sessionIds, String message) {
        super.postMessage(sessionIds, message);
        // The flags are updated only after the parent has posted, so a failed post leaves the
        // cache unchanged.
        for (UUID sessionId : sessionIds) {
            sessionMessagesCheckCache.update(sessionId, true);
        }
    }

    @Override
    @Nullable
    public String getMessages() {
        String messages = super.getMessages();
        // A null result means nothing was fetched, so the current session's flag is left as it is.
        if (messages != null) {
            sessionMessagesCheckCache.update(userSessionSource.getUserSession().getId(), false);
        }
        return messages;
    }
}
