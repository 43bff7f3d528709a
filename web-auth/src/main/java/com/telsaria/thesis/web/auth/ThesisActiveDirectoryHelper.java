/*
 * Static helpers that read the external-authentication flag and query or mark whether a login uses
 * Active Directory. Both Active Directory methods follow one pattern: save the caller's
 * SecurityContext, log in as "system" with trusted client credentials whose password comes from
 * TsWebAuthConfig, install a context for that session, call ActiveDirectoryService, then log out
 * and put the saved context back. A failed system login is only logged, so the query then returns
 * false and the update does nothing.
 */
package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ActiveDirectoryService;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisActiveDirectoryHelper {
    protected static final Log log = LogFactory.getLog(ThesisActiveDirectoryHelper.class);

    /**
     * Reads the flag from configuration on every call, so this class caches nothing.
     */
    public static boolean useExternalAuthentication() {
        Configuration configuration = AppBeans.get(Configuration.NAME);
        TsWebAuthConfig config = configuration.getConfig(TsWebAuthConfig.class);
        return config.getExternalAuthentication();
    }

    /**
     * Runs the lookup under a temporary "system" session opened with trusted client credentials,
     * then logs out of that session and always restores the caller's security context.
     */
    public static boolean isUserUseActiveDirectory(String login) {
        // Stays false when the system login fails, so a caller cannot tell a failed lookup from a
        // login that does not use Active Directory.
        boolean res = false;
        SecurityContext securityContext = AppContext.getSecurityContext();
        AuthenticationService loginService = AppBeans.get(AuthenticationService.class);
        try {
            AuthenticationDetails authenticationDetails = loginService.login(new TrustedClientCredentials(
                    "system", AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class)
                    .getTrustedClientPassword(), Locale.ENGLISH));
            AppContext.setSecurityContext(new SecurityContext(authenticationDetails.getSession()));
            res = AppBeans.get(ActiveDirectoryService.class).isUseActiveDirectory(login);
        } catch (LoginException e) {
            log.error("system login error", e);
        } finally {
            try {
                // The current context differs from the saved one only after the system session was
                // installed, so logout is skipped when the login itself threw.
                if (AppContext.getSecurityContext() != securityContext)
                    loginService.logout();
            } finally {
                // The inner finally restores the caller's context even if logout throws.
                AppContext.setSecurityContext(securityContext);
            }
        }
        return res;
    }

    public static void setUserUseActiveDirectory(String login) {
        SecurityContext securityContext = AppContext.getSecurityContext();
        AuthenticationService loginService = AppBeans.get(AuthenticationService.class);
        try {
            AuthenticationDetails authenticationDetails = loginService.login(new TrustedClientCredentials(
                    "system", AppBeans.get(Configuration.class).getConfig(TsWebAuthConfig.class)
                    .getTrustedClientPassword(), Locale.ENGLISH));
            UserSession userSession = authenticationDetails.getSession();
            AppContext.setSecurityContext(new SecurityContext(userSession));
            AppBeans.get(ActiveDirectoryService.class).setUseActiveDirectory(login);
        } catch (LoginException e) {
            log.error("system login error", e);
        } finally {
            try {
                // Same guard as in the lookup: logout runs only once the system context has
                // replaced the caller's.
                if (AppContext.getSecurityContext() != securityContext)
                    loginService.logout();
            } finally {
                AppContext.setSecurityContext(securityContext);
            }
        }
    }
}
