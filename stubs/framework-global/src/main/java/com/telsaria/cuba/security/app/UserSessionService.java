/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;
import java.util.UUID;

/** The middleware's registry of user sessions, as the client tiers see it; implemented by the core tier. */
public interface UserSessionService {

    String NAME = "cuba_UserSessionService";

    /** The session of that id; throws NoUserSessionException when there is none. */
    UserSession getUserSession(UUID sessionId);

    void setSessionLocale(UUID sessionId, Locale locale);

    /** The messages sent to the current session since the last call (null when none); they are taken off. */
    String getMessages();

    /** The sessions of all users that are logged in. */
    java.util.Collection<com.telsaria.cuba.security.entity.UserSessionEntity> getUserSessionInfo();

    /** Ends the session of that id. */
    void killSession(UUID id);
}
