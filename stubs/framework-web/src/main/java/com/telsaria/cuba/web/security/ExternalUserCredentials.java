/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security;

import com.telsaria.cuba.security.auth.AbstractCredentials;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;

/**
 * Credentials of a user already authenticated outside (single sign-on): only the login. The web tier logs
 * such a user in at the middleware as a trusted client and marks the session.
 */
public class ExternalUserCredentials extends AbstractCredentials {

    private static final long serialVersionUID = 1L;

    /** The session attribute that marks a session logged in through external authentication. */
    public static final String EXTERNAL_AUTH_USER_SESSION_ATTRIBUTE = "LOGGED_IN_WITH_EXTERNAL_AUTHENTICATION";

    public ExternalUserCredentials(String login, Locale locale) {
        super(login, locale);
    }

    public static boolean isLoggedInWithExternalAuth(UserSession userSession) {
        return userSession != null
                && Boolean.TRUE.equals(userSession.getAttribute(EXTERNAL_AUTH_USER_SESSION_ATTRIBUTE));
    }
}
