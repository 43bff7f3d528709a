/*
 * Turns Basic credentials forwarded by a reverse proxy into a login, acting as a servlet filter
 * and as an app-start listener. doFilter wraps a request in ReverseProxyHttpRequest only when the
 * feature is enabled and isRequestFromTrustedReverseProxy accepts the request. When the
 * application starts, loginOnAppStart reads the principal of the current request and, if it is a
 * ReverseProxyPrincipal, logs in with its name and password. So the request that starts the app
 * must already have been wrapped by doFilter, or loginOnAppStart sees another principal and does
 * nothing.
 */
package com.telsaria.thesis.web.proxy;

import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.web.Connection;
import com.telsaria.cuba.web.security.HttpRequestFilter;
import com.telsaria.cuba.web.security.events.AppStartedEvent;
import com.telsaria.cuba.web.sys.RequestContext;
import com.telsaria.thesis.web.DocflowApp;

import java.io.IOException;
import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Filter for ReverseProxy servers.
 */
@Component("thesis_reverseProxyLoginManager")
public class ReverseProxyLoginManager implements HttpRequestFilter {

    @Inject
    protected ReverseProxyConfig config;

    protected final Log log = LogFactory.getLog(ReverseProxyLoginManager.class);


    /**
     * Logs the user in on application start using the principal passed by the reverse proxy.
     */
    @EventListener
    public void loginOnAppStart(AppStartedEvent appStartedEvent) {
        DocflowApp app = (DocflowApp) appStartedEvent.getApp();
        Connection connection = app.getConnection();

        // When doFilter wrapped the request, this resolves to the ReverseProxyHttpRequest wrapper,
        // whose principal was built from the authorization header.
        Principal userPrincipal = RequestContext.get().getRequest().getUserPrincipal();
        // Any other principal type, a null principal, or the feature switched off leaves the
        // connection as it was.
        if (userPrincipal instanceof ReverseProxyPrincipal && config.getReverseProxyAuthEnabled()) {
            app.setExternalUserPrincipal(userPrincipal);

            String login = userPrincipal.getName();
            log.debug("Trying to login using jespa principal " + login);
            try {
                // The password carried by the principal is passed straight into ordinary login and
                // password credentials.
                connection.login(new LoginPasswordCredentials(login, ((ReverseProxyPrincipal) userPrincipal).getPass()));
            } catch (LoginException e) {
                // A failed login is only traced, so app start goes on without an authenticated
                // connection.
                log.trace("Unable to login on start", e);
            }

        }
    }


    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException, ServletException {
        // The enabled flag is tested first, so the address and header checks are skipped when the
        // feature is off.
        if (config.getReverseProxyAuthEnabled() && isRequestFromTrustedReverseProxy((HttpServletRequest) servletRequest)) {
            /*
            * Create wrapper and pass to chain
            * */
            filterChain.doFilter(new ReverseProxyHttpRequest((HttpServletRequest) servletRequest), servletResponse);
        } else {
            // Requests that are not wrapped reach the chain unchanged and keep the container's own
            // principal.
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    protected boolean isRequestFromTrustedReverseProxy(HttpServletRequest request) {
        String remoteHost = request.getRemoteHost();
        // This is an exact string match against the configured address. An unset address is null,
        // equals returns false, and so no request is accepted.
        if (remoteHost.equals(config.getProxyServerAddress())) {   // only requests from trusted server
            String authHeader = request.getHeader("authorization");
            // This means the header is present and starts with "Basic", which is stricter than the
            // wrapper's contains check.
            return !(authHeader == null || !authHeader.startsWith("Basic"));
        }
        return false;
    }


    @Override
    public void destroy() {

    }


}
