/* Stand-in for the framework's JPA web API add-on (addon jpawebapi), written from the project's callers; not the maker's code. */
package com.telsaria.addon.jpawebapi.api;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.UUID;

/** Runs a JPA web API request under the user session whose id the request gives. */
@Component(Authentication.NAME)
public class Authentication {

    public static final String NAME = "jpawebapi_Authentication";

    @Inject
    protected UserSessionService userSessionService;

    /** Sets the session of that id as the thread's security context; false when the id is bad or has no session. */
    public boolean begin(String sessionId) {
        try {
            UserSession session = userSessionService.getUserSession(UUID.fromString(sessionId));
            if (session == null) {
                return false;
            }
            AppContext.setSecurityContext(new PortalSecurityContext(session));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void end() {
        AppContext.setSecurityContext(null);
    }
}
