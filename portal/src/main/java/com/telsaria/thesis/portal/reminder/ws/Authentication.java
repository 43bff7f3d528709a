/*
 * Binds the caller's existing user session to the current thread so the reminder web-service
 * endpoints run with that user's rights. An endpoint passes its request element, and the
 * "sessionId" child text is parsed into a UUID. The session is fetched through a short-lived
 * system login, and a portal security context wrapping it is installed in AppContext. Endpoints
 * call forget in a finally block so the context is cleared after each request. The lookup itself
 * installs and then clears a system context, so the user context is only in place once
 * authenticate has returned.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.portal.config.PortalConfig;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class Authentication {
    private static Log log = LogFactory.getLog(Authentication.class);

    /**
     * Expects a "sessionId" child element; when it is absent, dom4j's element() returns null and
     * the getText call throws, which each endpoint's catch block logs and rethrows.
     */
    public static void authenticate(Element requestElement) {
        String sessionIdStr = requestElement.element("sessionId").getText();
        UUID sessionId = UuidProvider.fromString(sessionIdStr);
        authenticate(sessionId);
    }

    /**
     * A null session, whether not found or lost to a failed lookup, ends in IllegalStateException,
     * so the endpoint stops before it can run without a context.
     */
    public static void authenticate(UUID sessionId) {
        UserSession userSession = getUserSessionById(sessionId);
        if (userSession == null) {
            log.error("Session not found. id = " + sessionId);
            throw new IllegalStateException("Session not found. id = " + sessionId);
        }
        // This must follow getUserSessionById, whose finally block clears the context; a context
        // set before the lookup would be wiped.
        AppContext.setSecurityContext(new PortalSecurityContext(userSession));
    }

    /**
     * Clears the thread's security context and is the counterpart to each authenticate call.
     */
    public static void forget() {
        AppContext.setSecurityContext(null);
    }

    /**
     * Looking up another user's session needs privileges, so this logs in as "system" with the
     * portal's trusted-client password just for the lookup. Any failure is logged and yields
     * null.
     */
    protected static UserSession getUserSessionById(UUID sessionId) {
        UserSession userSession = null;
        AuthenticationService authenticationService = AppBeans.get(AuthenticationService.class);
        try {
            Configuration configuration = AppBeans.get(Configuration.class);
            PortalConfig portalConfig = configuration.getConfig(PortalConfig.class);
            TrustedClientCredentials credentials = new TrustedClientCredentials("system", portalConfig.getTrustedClientPassword(), Locale.ENGLISH);
            UserSession systemSession = authenticationService.login(credentials).getSession();
            // The system context must be in place before the next call so that UserSessionService
            // runs with system rights.
            AppContext.setSecurityContext(new SecurityContext(systemSession));
            UserSessionService userSessionService = AppBeans.get(UserSessionService.class);
            userSession = userSessionService.getUserSession(sessionId);
        } catch (Exception e) {
            log.error("Unable to look up session. id = " + sessionId, e);
        } finally {
            // The nested finally clears the context even if logout throws. Logout also runs when
            // login itself failed, and an exception from it propagates only after the context is
            // cleared.
            try {
                authenticationService.logout();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }
        return userSession;
    }


}
