/*
 * Servlet filter that, when debug logging is on, writes one debug entry per request with the full
 * URL, the mobile client's platform and version headers and the remote address. It then hands the
 * request to the rest of the chain. When debug is off, no headers are read and no strings are
 * built. init and destroy do nothing.
 */
package com.telsaria.thesis.mobile.rest.filter;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestLoggingFilter implements Filter {

    /**
     * Header names sent by the mobile client; trimToEmpty turns a missing header into an empty
     * string in the log line.
     */
    protected static final String MOBILE_APP_VERSION_HEADER = "x-mobile-app-version";
    protected static final String MOBILE_PLATFORM_HEADER = "x-mobile-platform";
    protected static final String MOBILE_PLATFORM_VERSION_HEADER = "x-mobile-platform-version";

    private Log log = LogFactory.getLog(RequestLoggingFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        if (log.isDebugEnabled()) {
            String mobilePlatform = StringUtils.trimToEmpty(((HttpServletRequest) request).getHeader(MOBILE_PLATFORM_HEADER));
            String mobilePlatformVersion = StringUtils.trimToEmpty(((HttpServletRequest) request).getHeader(MOBILE_PLATFORM_VERSION_HEADER));
            String appVersion = StringUtils.trimToEmpty(((HttpServletRequest) request).getHeader(MOBILE_APP_VERSION_HEADER));

            String requestSb = "REST API request" +
                    "Request url:" + getRequestURL((HttpServletRequest) request) +
                    "\nClient info:" + String.format("mobilePlatform: %s, version: %s, appVersion: %s", mobilePlatform, mobilePlatformVersion, appVersion) +
                    "\nRemote address:" + request.getRemoteAddr();
            log.debug(requestSb);
        }
        // This call sits outside the debug check, so the request goes on whether or not it was
        // logged.
        chain.doFilter(request, response);
    }

    /**
     * getRequestURL has no query string, so "?" and the query are added only when one exists;
     * /cards with page=2 becomes /cards?page=2.
     */
    protected String getRequestURL(HttpServletRequest request) {
        return request.getRequestURL() + (!Strings.isNullOrEmpty(request.getQueryString()) ? "?" + request.getQueryString() : "");
    }

    @Override
    public void destroy() {

    }
}
