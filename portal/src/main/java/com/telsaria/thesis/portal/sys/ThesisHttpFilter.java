/*
 * At init, the filter collects every ThesisPortalHttpRequestFilter bean and initializes each one.
 * On each request it runs them in list order through an anonymous FilterChain that holds one
 * iterator for that request. Each time a filter calls the chain, the next filter runs, and after
 * the last one the container's chain continues. destroy passes on to each collected filter.
 */
package com.telsaria.thesis.portal.sys;

import com.telsaria.cuba.core.global.AppBeans;

import javax.servlet.*;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The portal's "CubaHttpFilter" (registered on /* by ThesisPortalServletsInitializer): passes each request
 * through the portal's request filters (beans of {@link ThesisPortalHttpRequestFilter}), then on down the chain.
 */
public class ThesisHttpFilter implements Filter {

    /**
     * Filled only in init; after that, requests only read it.
     */
    protected List<ThesisPortalHttpRequestFilter> filters = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        filters.addAll(AppBeans.getAll(ThesisPortalHttpRequestFilter.class).values());
        for (ThesisPortalHttpRequestFilter filter : filters) {
            filter.init(filterConfig);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A new iterator per request keeps concurrent requests from sharing their position in the
        // list.
        Iterator<ThesisPortalHttpRequestFilter> iterator = filters.iterator();
        new FilterChain() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
                if (iterator.hasNext()) {
                    // The chain passes itself, so a filter that never calls chain.doFilter stops
                    // both the remaining filters and the container's chain.
                    iterator.next().doFilter(request, response, this);
                } else {
                    chain.doFilter(request, response);
                }
            }
        }.doFilter(request, response);
    }

    @Override
    public void destroy() {
        for (ThesisPortalHttpRequestFilter filter : filters) {
            filter.destroy();
        }
    }
}
