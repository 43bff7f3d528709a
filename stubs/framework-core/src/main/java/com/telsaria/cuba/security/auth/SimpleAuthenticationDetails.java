/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.auth;

import com.telsaria.cuba.security.global.UserSession;

/** The result of a login: the session made for the user. */
public class SimpleAuthenticationDetails implements AuthenticationDetails, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    protected final UserSession session;

    public SimpleAuthenticationDetails(UserSession session) {
        this.session = session;
    }

    @Override
    public UserSession getSession() {
        return session;
    }
}
