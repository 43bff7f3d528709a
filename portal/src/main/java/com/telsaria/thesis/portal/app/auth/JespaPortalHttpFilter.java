/*
 * Portal servlet filter that hands a request to the injected auth provider's own filter only when
 * external authentication is on and the provider is a JespaAuthProvider. Otherwise the request
 * passes straight down the chain. Init and destroy do nothing.
 */
package com.telsaria.thesis.portal.app.auth;

import com.telsaria.thesis.portal.sys.ThesisPortalHttpRequestFilter;
import com.telsaria.thesis.web.auth.JespaAuthProvider;
import com.telsaria.thesis.web.auth.ThesisAuthProvider;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.stereotype.Component;

@Component("thesis_jespaPortalHttpFilter")
public class JespaPortalHttpFilter implements ThesisPortalHttpRequestFilter {

    @Inject
    protected ThesisAuthProvider thesisAuthProvider;
    @Inject
    protected TsWebAuthConfig webAuthConfig;

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Both checks must pass. If the setting is on but the provider is another type, the cast
        // would not apply and the request just continues. In the provider branch this filter
        // passes the chain along instead of calling it.
        if (webAuthConfig.getExternalAuthentication() && thesisAuthProvider instanceof JespaAuthProvider) {
            ((JespaAuthProvider) thesisAuthProvider).doFilter(servletRequest, servletResponse, filterChain);
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
    }
}
