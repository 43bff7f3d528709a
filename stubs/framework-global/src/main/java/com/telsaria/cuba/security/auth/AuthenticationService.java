/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.security.global.LoginException;

import java.util.UUID;

/** Logs users in and out; implemented by the core tier. */
public interface AuthenticationService {

    String NAME = "cuba_AuthenticationService";

    AuthenticationDetails login(Credentials credentials) throws LoginException;

    void logout();

    UUID getSessionId();

    /** The current session works on as the substituted user (with that user's rights); the session as it is then. */
    com.telsaria.cuba.security.global.UserSession substituteUser(com.telsaria.cuba.security.entity.User substitutedUser);
}
