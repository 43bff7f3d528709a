/*
 * Logs users in through Active Directory using a Jespa-based auth provider, in three roles: a
 * servlet filter that hands requests to JespaAuthProvider's own filter, an app-start listener that
 * logs in with the request's external principal, and a LoginProvider for login and password
 * credentials. Each role acts only when useJespaAuth holds, meaning external authentication is
 * configured and the injected provider is a JespaAuthProvider. login first authenticates against
 * the provider and then signs in with trusted client credentials. If that fails, it falls back to
 * the ordinary login and password provider, unless the user is marked as allowed to use Active
 * Directory only.
 */
package com.telsaria.thesis.web.security.jespa;

import com.google.common.collect.ImmutableMap;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.Credentials;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.auth.WebAuthConfig;
import com.telsaria.cuba.web.security.ExternalUserCredentials;
import com.telsaria.cuba.web.security.HttpRequestFilter;
import com.telsaria.cuba.web.security.LoginProvider;
import com.telsaria.cuba.web.security.events.AppStartedEvent;
import com.telsaria.cuba.web.security.providers.LoginPasswordLoginProvider;
import com.telsaria.cuba.web.sys.RequestContext;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.auth.JespaAuthProvider;
import com.telsaria.thesis.web.auth.ThesisActiveDirectoryHelper;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;
import com.telsaria.thesis.web.proxy.ReverseProxyPrincipal;
import com.vaadin.server.VaadinSession;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

/**
 * This class login user through Active directory using Jespa-auth
 * If login fail - we create normal user login
 */
@Component("thesis_jespaLoginProvider")
public class ThesisJespaLoginProvider implements HttpRequestFilter, LoginProvider, Ordered {

    /**
     * This is the HTTP session attribute key that isRequestFilterRequired uses to find the Vaadin
     * session, and through it the App.
     */
    public static final String VAADIN_SESSION_ATTRIBUTE = "com.vaadin.server.VaadinSession.thesis_servlet";

    @Inject
    protected ThesisAuthProvider authProvider;
    @Inject
    protected TsWebAuthConfig tsWebAuthConfig;
    @Inject
    protected WebAuthConfig webAuthConfig;
    @Inject
    protected LoginPasswordLoginProvider loginPasswordLoginProvider;
    @Inject
    protected AuthenticationService authenticationService;
    @Inject
    protected Messages messages;

    protected final Log log = LogFactory.getLog(ThesisJespaLoginProvider.class);

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest,
            ServletResponse servletResponse,
            FilterChain filterChain)
            throws IOException, ServletException {
        // The cast depends on useJespaAuth having already confirmed that authProvider is a
        // JespaAuthProvider.
        if (useJespaAuth() && isRequestFilterRequired(servletRequest)) {
            ((JespaAuthProvider) authProvider).doFilter(servletRequest, servletResponse, filterChain);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Returns true, meaning the request goes through the Jespa filter, whenever any piece of the
     * chain is missing: not an HTTP request, no HTTP session, no Vaadin session, or a URI outside
     * /VAADIN/. Only a web resource request belonging to a live, connected app skips the filter.
     */
    protected boolean isRequestFilterRequired(ServletRequest request) {
        //filter session only for http requests
        if (!(request instanceof HttpServletRequest)) {
            return true;
        }

        HttpSession session = ((HttpServletRequest) request).getSession();
        if (session == null) {
            return true;
        }

        VaadinSession vaadinSession = (VaadinSession) session.getAttribute(VAADIN_SESSION_ATTRIBUTE);
        if (vaadinSession == null) {
            return true;
        }

        //requests other than web resources always go through the filter
        if (!isWebResourcesRequest((HttpServletRequest) request)) {
            return true;
        }

        App app = vaadinSession.getAttribute(App.class);
        // For example, a "/VAADIN/..." request is filtered if no App is stored in the Vaadin
        // session, if no Vaadin session is current on this thread, or if the App's connection is
        // not connected.
        return app == null || VaadinSession.getCurrent() == null || !app.getConnection().isConnected();
    }

    private boolean isWebResourcesRequest(HttpServletRequest request) {
        // The check uses contains, so "/VAADIN/" anywhere in the URI counts as a web resource
        // request.
        return request.getRequestURI() != null && request.getRequestURI().contains("/VAADIN/");
    }

    @Override
    public void destroy() {
    }

    /**
     * Logs the user in on application start using the external principal of the request.
     */
    @EventListener
    public void loginOnAppStart(AppStartedEvent appStartedEvent) {
        DocflowApp app = (DocflowApp) appStartedEvent.getApp();
        Connection connection = app.getConnection();

        Principal userPrincipal = RequestContext.get().getRequest().getUserPrincipal();
        // ReverseProxyPrincipal is excluded because ReverseProxyLoginManager logs those users in;
        // any other non-null principal is used here.
        if (userPrincipal != null && !(userPrincipal instanceof ReverseProxyPrincipal) && useJespaAuth()) {
            app.setExternalUserPrincipal(userPrincipal);

            String login = userPrincipal.getName();
            log.debug("Trying to login using jespa principal " + login);
            try {
                // External credentials carry no password, only the principal's name and the app
                // locale. The user is marked as an Active Directory user only after this login
                // succeeds.
                connection.login(new ExternalUserCredentials(login, App.getInstance().getLocale()));
                ThesisActiveDirectoryHelper.setUserUseActiveDirectory(login);
            } catch (LoginException e) {
                // A failed login is only traced, so the app starts without an authenticated
                // connection.
                log.trace("Unable to login on start", e);
            }

        }
    }

    @Nullable
    @Override
    public AuthenticationDetails login(@Nonnull Credentials credentials) throws LoginException {
        try {
            // supports admits only LoginPasswordCredentials, so this cast matches what the
            // provider receives. A ClassCastException is not caught by the LoginException handler
            // below.
            LoginPasswordCredentials lpCredentials = (LoginPasswordCredentials) credentials;

            // If this throws LoginException, control jumps to the catch block, and neither the
            // trusted login nor the Active Directory mark happens.
            authProvider.authenticate(lpCredentials.getLogin(), lpCredentials.getPassword(), lpCredentials.getLocale());

            // The login is repeated with the configured trusted client password, so the user's own
            // password is not checked a second time here.
            AuthenticationDetails loginDetails = authenticationService.login(createTrustedClientCredentials(lpCredentials));
            ThesisActiveDirectoryHelper.setUserUseActiveDirectory(lpCredentials.getLogin());

            return loginDetails;
        } catch (LoginException e){
            // After a failed login, a user already marked as an Active Directory user gets the
            // localized invalid-login error and does not reach the ordinary provider. Other users
            // fall through to it below.
            String login = ((LoginPasswordCredentials) credentials).getLogin();
            if(ThesisActiveDirectoryHelper.isUserUseActiveDirectory(login)){
                log.info(String.format("User with login %s can enter the system only through AD", login));
                throw new LoginException(String.format(messages.getMessage(this.getClass(), "LoginException.InvalidLoginOrPassword",
                        ((LoginPasswordCredentials) credentials).getLocale()), login));
            }
        }
        // This line is reached only after a LoginException for a user who is not marked as an
        // Active Directory user, because a successful login returns earlier.
        return loginPasswordLoginProvider.login(credentials);
    }

    @Nonnull
    private TrustedClientCredentials createTrustedClientCredentials(LoginPasswordCredentials lpCredentials) {
        TrustedClientCredentials tcCredentials = new TrustedClientCredentials(lpCredentials.getLogin(),
                tsWebAuthConfig.getTrustedClientPassword(), lpCredentials.getLocale(), lpCredentials.getParams());
        tcCredentials.setClientInfo(lpCredentials.getClientInfo());
        tcCredentials.setClientType(ClientType.WEB);
        tcCredentials.setIpAddress(lpCredentials.getIpAddress());
        tcCredentials.setOverrideLocale(lpCredentials.isOverrideLocale());
        tcCredentials.setSyncNewUserSessionReplication(lpCredentials.isSyncNewUserSessionReplication());
        tcCredentials.setSecurityScope(webAuthConfig.getSecurityScope());

        Map<String, Serializable> sessionAttributes = lpCredentials.getSessionAttributes();
        Map<String, Serializable> targetSessionAttributes;
        // Non-empty attributes are copied into a mutable map before the external-authentication
        // flag is added. Otherwise a single-entry immutable map that holds only the flag is used.
        if (sessionAttributes != null && !sessionAttributes.isEmpty()) {
            targetSessionAttributes = new HashMap<>(sessionAttributes);
            targetSessionAttributes.put("LOGGED_IN_WITH_EXTERNAL_AUTHENTICATION", true);
        } else {
            targetSessionAttributes = ImmutableMap.of("LOGGED_IN_WITH_EXTERNAL_AUTHENTICATION", true);
        }

        tcCredentials.setSessionAttributes(targetSessionAttributes);
        return tcCredentials;
    }

    @Override
    public boolean supports(@Nonnull Class<?> credentialsClass) {
        // When Jespa is not in use this returns false for every credentials class, so this
        // provider never receives the credentials.
        return useJespaAuth() && LoginPasswordCredentials.class.isAssignableFrom(credentialsClass);
    }

    protected boolean useJespaAuth() {
        return tsWebAuthConfig.getExternalAuthentication() && authProvider instanceof JespaAuthProvider;
    }

    @Override
    public int getOrder() {
        // The order is fixed at 90. Under Spring's Ordered contract, lower values come earlier.
        return 90;
    }
}
