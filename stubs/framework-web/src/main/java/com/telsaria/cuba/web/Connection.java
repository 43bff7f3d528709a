/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.EventObject;
import java.util.function.Consumer;

/** The connection of a web UI to the middleware: the logged-in user's session. */
public interface Connection extends java.io.Serializable {

    String NAME = "cuba_Connection";

    void login(Credentials credentials) throws LoginException;

    void logout();

    boolean isConnected();

    boolean isAuthenticated();

    UserSession getSession();

    /** The session; fails when there is none. */
    default UserSession getSessionNN() {
        UserSession session = getSession();
        if (session == null) {
            throw new IllegalStateException("Not connected");
        }
        return session;
    }

    void addStateChangeListener(Consumer<StateChangeEvent> listener);

    void addUserSubstitutionListener(Consumer<UserSubstitutedEvent> listener);

    class StateChangeEvent extends EventObject {
        private final boolean connected;
        private final UserSession previousSession;

        public StateChangeEvent(Connection source, boolean connected, UserSession previousSession) {
            super(source);
            this.connected = connected;
            this.previousSession = previousSession;
        }

        public Connection getConnection() {
            return (Connection) getSource();
        }

        public boolean isConnected() {
            return connected;
        }
    }

    class UserSubstitutedEvent extends EventObject {
        public UserSubstitutedEvent(Connection source) {
            super(source);
        }

        public Connection getConnection() {
            return (Connection) getSource();
        }
    }
}
