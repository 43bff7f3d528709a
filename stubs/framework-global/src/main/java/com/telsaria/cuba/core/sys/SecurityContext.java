/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.security.global.UserSession;

import java.util.UUID;

/** The user session a thread works under. */
public class SecurityContext {

    private final UUID sessionId;
    private final String user;
    private UserSession session;

    public SecurityContext(UserSession session) {
        this.session = session;
        this.sessionId = session.getId();
        this.user = session.getUser() == null ? null : session.getUser().getLogin();
    }

    public SecurityContext(UUID sessionId) {
        this(sessionId, null);
    }

    public SecurityContext(UUID sessionId, String user) {
        this.sessionId = sessionId;
        this.user = user;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public String getUser() {
        return user;
    }

    public UserSession getSession() {
        return session;
    }

    @Override
    public String toString() {
        return "SecurityContext{sessionId=" + sessionId + ", user=" + user + "}";
    }
}
