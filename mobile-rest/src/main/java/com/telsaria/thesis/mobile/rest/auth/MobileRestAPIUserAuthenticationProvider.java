/*
 * Authenticates mobile REST API username/password tokens for Spring Security. authenticate first
 * checks that the login may use the REST API, then calls login. When external authentication is
 * on, login normalises the domain part of the name and tries Active Directory. If that succeeds,
 * it signs the user in to the platform as a trusted client. Otherwise it falls back to a normal
 * login/password platform login, which refuses users already marked as AD-only. The resulting
 * session and token come from MobileRestAPIAuthenticationManager. Platform login failures are
 * mapped to Spring authentication exceptions.
 */
package com.telsaria.thesis.mobile.rest.auth;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.MobileManagementService;
import com.telsaria.thesis.core.app.mobile.rest.exception.AccessDeniedException;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.web.auth.ThesisActiveDirectoryHelper;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.TsDomainAliasesResolver;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.testng.collections.Maps;

public class MobileRestAPIUserAuthenticationProvider implements AuthenticationProvider, Serializable {
    protected Logger log = LoggerFactory.getLogger(MobileRestAPIUserAuthenticationProvider.class);

    @Inject
    protected AuthenticationService authenticationService;
    @Inject
    protected MobileRestAPIConfig restAPIConfig;
    @Inject
    protected Messages messages;
    @Inject
    protected MobileManagementService mobileManagementService;
    @Inject
    protected MobileRestAPIAuthenticationManager authenticationManager;

    /**
     * This is not injected. getAuthProvider fills it on first use and reuses it afterwards.
     */
    protected ThesisAuthProvider authProvider;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Tokens of any other type fall through to return null. Under the Spring
        // AuthenticationProvider contract, that tells the provider manager this provider did not
        // handle the request.
        if (authentication instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
            // This needs a bound servlet request. It is used for the locale passed into the login
            // and for the remote address written to the failure log.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            HttpServletRequest request = attributes.getRequest();

            String login = (String) token.getPrincipal();
            // The access check runs before any password is tried, so a denied user gets
            // AccessDeniedException even when the password is wrong.
            if (mobileManagementService.checkLogin(login).equals(MobileManagementService.LOGIN_ACCESS_DENIED)) {
                throw new AccessDeniedException("User is not allowed to use the REST API");
            }
            String ipAddress = request.getRemoteAddr();
            Locale locale = request.getLocale();

            try {
                UserSession session = login(login, token, locale);

                // The details object is cast to a string map without a check. A null value is
                // replaced by the manager with a new map holding the session id and locale.
                return authenticationManager.createAuthenticationToken(
                        authentication.getPrincipal(), authentication.getCredentials(),
                        (Map<String, String>) authentication.getDetails(),
                        session,
                        locale
                );
            } catch (LoginException e) {
                log.error("REST API authentication failed: {} {}", login, ipAddress);
                // A login failure whose message contains "active user count exceeded" is rethrown
                // as a plain RuntimeException. Every other LoginException becomes
                // BadCredentialsException.
                if (e.getMessage().contains("active user count exceeded")) {
                    throw new RuntimeException(e.getMessage());
                }

                throw new BadCredentialsException(e.getMessage());
            }
        }
        return null;
    }

    protected UserSession login(String login, UsernamePasswordAuthenticationToken token, Locale locale) throws LoginException {
        String password = (String) token.getCredentials();
        UserSession userSession;

        // With external authentication off, the AD steps are skipped entirely and the login string
        // is used unchanged.
        if (ThesisActiveDirectoryHelper.useExternalAuthentication()) {
            login = convertLoginString(login);

            // On AD success the platform login uses the configured trusted-client password instead
            // of the user's password. The user is then recorded as an AD user.
            if (loginActiveDirectory(login, password, locale)) {
                try {
                    userSession = authenticationService.login(
                            new TrustedClientCredentials(
                                    login, restAPIConfig.getTrustedClientPassword(),
                                    locale, getAdditionalCredentialParameters()
                            )
                    ).getSession();

                    // Once recorded here, doStandardLogin rejects any later password-only login
                    // for this user while external authentication is on.
                    ThesisActiveDirectoryHelper.setUserUseActiveDirectory(login);
                } catch (LoginException e) {
                    throw new LoginException("Unexpected login exception", e);
                }
            } else {
                // If AD rejects the credentials, the converted login is retried against the
                // platform with the password as given.
                userSession = doStandardLogin(login, password, locale);
            }
        } else {
            userSession = doStandardLogin(login, password, locale);
        }
        return authenticationManager.createClientUserSession(userSession);
    }

    protected UserSession doStandardLogin(String login, String password, Locale locale) throws LoginException {
        // An AD-only user who reaches the standard path gets the ordinary
        // invalid-login-or-password message. A log line records the real reason.
        if (ThesisActiveDirectoryHelper.useExternalAuthentication()
                && ThesisActiveDirectoryHelper.isUserUseActiveDirectory(login)) {
            log.info(String.format("User with login %s can enter the system only through AD", login));

            throw new LoginException(
                    String.format(
                            messages.getMessage(AuthenticationService.class, "LoginException.InvalidLoginOrPassword", locale),
                            login)
            );
        }
        return authenticationService.login(
                new LoginPasswordCredentials(
                        login, password, locale,
                        getAdditionalCredentialParameters()
                )
        ).getSession();

    }

    /**
     * Any exception from the AD provider counts as failure and is logged only at debug level. The
     * caller then falls back to the standard login.
     */
    protected boolean loginActiveDirectory(String login, String passwordValue, Locale locale) {
        try {
            getAuthProvider().authenticate(login, passwordValue, locale);
            return true;
        } catch (Exception e) {
            log.debug("Login to AD failed", e);
            return false;
        }
    }

    /**
     * The provider is looked up by bean name on first call, so it cannot be injected.
     */
    protected ThesisAuthProvider getAuthProvider() {
        if (authProvider == null) {
            authProvider = (ThesisAuthProvider) AppBeans.get("thesis_authProvider");
        }
        return authProvider;
    }

    // Converts "alias\\user" or "user@alias" into "DOMAIN\\user"
    protected String convertLoginString(String login) {
        TsDomainAliasesResolver aliasesResolver = (TsDomainAliasesResolver) AppBeans.get("thesis_TsDomainResolver");

        // A backslash is checked first, so a login containing both forms is split at the
        // backslash. For example, "corp\\jdoe" gives slashPos 4, alias "corp" and user "jdoe".
        // "jdoe@corp" gives atSignPos 4 with the same parts. A login with neither character is
        // returned unchanged.
        int slashPos = login.indexOf("\\");
        if (slashPos >= 0) {
            String domainAlias = login.substring(0, slashPos);
            // The resolver's domain name is upper-cased before it is joined to the user name with
            // a backslash.
            String domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
            String userName = login.substring(slashPos + 1);
            login = domain + "\\" + userName;
        } else {
            int atSignPos = login.indexOf("@");
            if (atSignPos >= 0) {
                String domainAlias = login.substring(atSignPos + 1);
                String domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
                String userName = login.substring(0, atSignPos);
                login = domain + "\\" + userName;
            }
        }
        return login;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only UsernamePasswordAuthenticationToken and its subclasses are accepted. This matches
        // the instanceof check in authenticate.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    protected Map<String, Object> getAdditionalCredentialParameters() {
        Map map = Maps.newHashMap();

        // Every platform login made by this provider, trusted or password, sends this clientType
        // parameter.
        map.put("clientType", "system$x-compatible");

        return map;
    }
}
