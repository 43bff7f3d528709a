/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.security;

import com.telsaria.cuba.client.ClientUserSession;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Collections;
import java.util.Locale;

/** The session of a portal request: a logged-in user's session, or an anonymous one that has none. */
public class PortalSession extends ClientUserSession {

    private static final long serialVersionUID = 1L;

    public PortalSession(UserSession src) {
        super(src);
    }

    /** An anonymous session in that locale: no id, no user, not authenticated. */
    public PortalSession(Locale locale) {
        super(new UserSession(null, null, Collections.emptyList(), locale, false));
        setAuthenticated(false);
    }
}
