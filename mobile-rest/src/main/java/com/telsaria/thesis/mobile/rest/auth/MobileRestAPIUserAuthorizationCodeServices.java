/*
 * Turns a mobile client's authorization code into a Spring OAuth2 authorization request holder.
 * consumeAuthorizationCode briefly logs in as "system" to have the platform service consume the
 * code and return its user. It then checks that user's REST API access and logs them in as a
 * trusted client. It builds the authentication token through MobileRestAPIAuthenticationManager
 * and wraps that token in a pre-approved request with fixed client id and scope.
 */
package com.telsaria.thesis.mobile.rest.auth;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.MobileManagementService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientAuthorizationCodeService;
import com.telsaria.thesis.core.app.mobile.rest.exception.AccessDeniedException;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;

import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.DefaultAuthorizationRequest;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.AuthorizationRequestHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class MobileRestAPIUserAuthorizationCodeServices implements AuthorizationCodeServices {
    @Inject
    protected MobileClientAuthorizationCodeService authorizationCodeService;
    @Inject
    protected MobileManagementService mobileManagementService;
    @Inject
    protected AuthenticationService loginService;
    @Inject
    protected MobileRestAPIConfig restAPIConfig;
    @Inject
    protected MobileRestAPIAuthenticationManager authenticationManager;

    protected Logger log = LoggerFactory.getLogger(MobileRestAPIUserAuthorizationCodeServices.class);

    @Override
    public String createAuthorizationCode(AuthorizationRequestHolder authentication) {
        return null;
    }

    @Override
    public AuthorizationRequestHolder consumeAuthorizationCode(String code) throws InvalidGrantException {
        User user = getUserByAuthorizationCode(code);

        if (user == null)
            throw new InvalidGrantException("Invalid authorization code: " + code);

        Authentication authentication = authenticate(user);

        return createAuthorizationRequestHolder(authentication);
    }

    /**
     * The access check uses the login stored on the user found by the code. A denied user
     * therefore fails here, even with a valid code.
     */
    protected Authentication authenticate(User user) {
        String login = user.getLogin();

        if (mobileManagementService.checkLogin(login).equals(MobileManagementService.LOGIN_ACCESS_DENIED)) {
            throw new AccessDeniedException("User is not allowed to use the REST API");
        }

        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        String ipAddress = request.getRemoteAddr();
        Locale locale = request.getLocale();

        try {
            UserSession session = login(login, locale);

            // No credentials or details are passed, so the token's details contain only the
            // session id and request locale.
            return authenticationManager.createAuthenticationToken(
                    login, null, null, session, locale
            );
        } catch (LoginException e) {
            log.error("REST API authentication through authorization code failed: {} {}", login, ipAddress);
            // Unlike the password provider, every login failure here becomes
            // BadCredentialsException.
            throw new BadCredentialsException(e.getMessage());
        }
    }

    protected UserSession login(String login, Locale locale) throws LoginException {
        UserSession userSession;
        try {
            // Users are logged in with the configured trusted-client password and no additional
            // parameters. No user password is needed, because the code has already identified the
            // user.
            userSession = loginService.login(
                    new TrustedClientCredentials(
                            login, restAPIConfig.getTrustedClientPassword(), locale
                    )
            ).getSession();
        } catch (LoginException e) {
            throw new LoginException("Unexpected login exception", e);
        }
        return authenticationManager.createClientUserSession(userSession);
    }

    protected User getUserByAuthorizationCode(String code) {
        User user = null;
        try {
            // The code service is called under a "system" session. Its security context is set
            // just before the call.
            UserSession userSession = loginService.login(
                            new TrustedClientCredentials(
                                    "system", restAPIConfig.getTrustedClientPassword(), null
                            )
            ).getSession();
            AppContext.setSecurityContext(new SecurityContext(userSession));
            user = authorizationCodeService.consumeAuthorizationCode(code);
        } catch (LoginException e) {
            log.error("system login error", e);
        } finally {
            try {
                loginService.logout();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }
        return user;
    }



    protected AuthorizationRequestHolder createAuthorizationRequestHolder(Authentication authentication) {
        // Every holder gets client id "mobileClient" and scope "rest-api".
        DefaultAuthorizationRequest authorizationRequest =
                new DefaultAuthorizationRequest("mobileClient", Lists.newArrayList("rest-api"));
        // The request is marked approved, so no user approval step is involved for code grants.
        authorizationRequest.setApproved(true);

        return new AuthorizationRequestHolder(authorizationRequest, authentication);
    }
}
