/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.restapi;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.UUID;

/** Runs a REST request under the user session whose id the request gives. */
@Component(Authentication.NAME)
public class Authentication {

    public static final String NAME = "cuba_RestApiAuthentication";

    private static final Log log = LogFactory.getLog(Authentication.class);

    @Inject
    protected UserSessionService userSessionService;

    /** Sets the session of that id as the thread's security context; false when the id is bad or has no session. */
    public boolean begin(String sessionId) {
        UUID id;
        try {
            id = UUID.fromString(sessionId);
        } catch (RuntimeException e) {
            log.warn("Invalid session id: " + sessionId);
            return false;
        }
        try {
            UserSession session = userSessionService.getUserSession(id);
            if (session == null) {
                return false;
            }
            AppContext.setSecurityContext(new PortalSecurityContext(session));
            return true;
        } catch (RuntimeException e) {
            log.warn("No user session " + sessionId + ": " + e);
            return false;
        }
    }

    public void end() {
        AppContext.setSecurityContext(null);
    }
}
