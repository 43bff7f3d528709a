/*
 * Extends the platform HTTP filter for deployments behind a reverse proxy. init loads the proxy
 * settings that the other methods read, so it must run before any request is handled. Requests
 * that come from the configured proxy address with Basic credentials, or that are bypassed, skip
 * the auth provider. Requests that are not filtered go on down the chain, wrapped in a
 * ReverseProxyHttpRequest when proxy use is enabled.
 */
package com.telsaria.thesis.web.proxy;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.web.sys.CubaHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReverseProxyHttpFilter extends CubaHttpFilter {

    protected ReverseProxyConfig config;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);

        config = AppBeans.get(Configuration.class).getConfig(ReverseProxyConfig.class);
    }

    /**
     * Returns true only when the request was passed to the auth provider.
     */
    protected boolean filterByAuthProvider(HttpServletRequest request, HttpServletResponse response,
                                           FilterChain chain, boolean byPass)
            throws IOException, ServletException {
        if (byPass || isTrusted(request)) {
            return false;
        } else {
            authProvider.doFilter(request, response, chain);
            return true;
        }
    }

    protected void handleNotFiltered(HttpServletRequest request,
                                     HttpServletResponse response, FilterChain chain)  throws IOException, ServletException {
        chain.doFilter(wrapIfNecessary(request), response);
    }

    protected HttpServletRequest wrapIfNecessary(HttpServletRequest request) {
        if (config.getUseProxy()) {
            return new ReverseProxyHttpRequest(request);
        }

        return request;
    }

    protected boolean isTrusted(HttpServletRequest request) {
        String remoteHost = request.getRemoteHost();
        // The remote host must equal the configured proxy address exactly, and the check on the
        // Basic prefix of the header is case-sensitive.
        if (!config.getProxyServerAddress().equals(remoteHost))
            return false;
        String authHeader = request.getHeader("authorization");
        return (authHeader!=null && authHeader.startsWith("Basic"));
    }
}
