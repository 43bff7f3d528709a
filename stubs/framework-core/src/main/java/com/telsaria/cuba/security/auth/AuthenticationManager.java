/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.security.global.LoginException;

/** Logs users in inside the core tier: the first provider that supports the credentials checks them. */
public interface AuthenticationManager {

    String NAME = "cuba_AuthenticationManager";

    /** Checks the credentials and makes a session, not yet registered. */
    AuthenticationDetails authenticate(Credentials credentials) throws LoginException;

    /** Checks the credentials and registers the session made. */
    AuthenticationDetails login(Credentials credentials) throws LoginException;

    void logout();
}
