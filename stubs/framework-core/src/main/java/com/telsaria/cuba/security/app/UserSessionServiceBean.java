/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.NoUserSessionException;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.stereotype.Service;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** {@link UserSessionService} over the live sessions of {@link UserSessionsAPI}; messages wait in a session attribute. */
@Service(UserSessionService.NAME)
public class UserSessionServiceBean implements UserSessionService {

    /** The session attribute holding the messages posted to a session and not yet read. */
    protected static final String MESSAGES_ATTR = "_messages";

    @Inject
    protected UserSessionsAPI userSessions;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public UserSession getUserSession(UUID sessionId) {
        UserSession session = userSessions.getAndRefresh(sessionId, true);
        if (session == null)
            throw new NoUserSessionException(sessionId);
        return session;
    }

    @Override
    public void setSessionLocale(UUID sessionId, Locale locale) {
        getUserSession(sessionId).setLocale(locale);
    }

    /** Leaves the message with each live session of the list. */
    public void postMessage(List<UUID> sessionIds, String message) {
        for (UUID sessionId : sessionIds) {
            UserSession session = userSessions.get(sessionId);
            if (session == null)
                continue;
            synchronized (session) {
                ArrayList<String> messages = session.getAttribute(MESSAGES_ATTR);
                ArrayList<String> copy = messages == null ? new ArrayList<>() : new ArrayList<>(messages);
                copy.add(message);
                session.setAttribute(MESSAGES_ATTR, copy);
            }
        }
    }

    /** The messages posted to the current session since the last call, one a line; null where there are none. */
    @Nullable
    public String getMessages() {
        UserSession session = userSessionSource.getUserSession();
        synchronized (session) {
            ArrayList<String> messages = session.getAttribute(MESSAGES_ATTR);
            if (messages == null || messages.isEmpty())
                return null;
            session.setAttribute(MESSAGES_ATTR, null);
            return String.join("\n", messages);
        }
    }

    @Override
    public java.util.Collection<com.telsaria.cuba.security.entity.UserSessionEntity> getUserSessionInfo() {
        return userSessions.getUserSessionInfo();
    }

    @Override
    public void killSession(UUID id) {
        UserSession session = userSessions.get(id);
        if (session != null)
            userSessions.remove(session);
    }
}
