/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.global;

import java.util.UUID;

/** There is no (valid) user session for the current thread. */
public class NoUserSessionException extends RuntimeException {

    private static final long serialVersionUID = 4820628023682230319L;

    private final UUID sessionId;

    public NoUserSessionException(UUID sessionId) {
        super("User session not found: " + sessionId);
        this.sessionId = sessionId;
    }

    public UUID getSessionId() {
        return sessionId;
    }
}
