/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.portal.config.PortalConfig;
import com.telsaria.cuba.portal.security.PortalSession;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Locale;

/** The portal's connection to the middleware: logs in the portal's anonymous user and out again. */
public class Connection {

    protected PortalSession session;

    /** Logs in as the portal's anonymous user, by the trusted-client password. */
    public void login(Locale locale, String ipAddress, String clientInfo) throws LoginException {
        PortalConfig config = AppBeans.get(Configuration.class).getConfig(PortalConfig.class);
        UserSession userSession = AppBeans.get(AuthenticationService.class).login(new TrustedClientCredentials(
                config.getPortalAnonymousUserLogin(), config.getTrustedClientPassword(), locale)).getSession();
        session = new PortalSession(userSession);
        session.setAddress(ipAddress);
        session.setClientInfo(clientInfo);
    }

    public PortalSession getSession() {
        return session;
    }

    public boolean isConnected() {
        return session != null;
    }

    public void logout() {
        if (session == null) {
            return;
        }
        SecurityContext previous = AppContext.getSecurityContext();
        try {
            AppContext.setSecurityContext(new SecurityContext(session));
            AppBeans.get(AuthenticationService.class).logout();
        } finally {
            AppContext.setSecurityContext(previous);
            session = null;
        }
    }
}
