/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.auth.CubaAuthProvider;
import com.telsaria.cuba.web.security.HttpRequestFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * The web tier's HTTP filter: for each request it sets the request context, passes the request through the
 * HttpRequestFilter beans of the application context (in their order), then through the legacy
 * authentication provider ("cuba_AuthProvider", when there is one) unless that passes it on, and then to
 * the servlets. A link to the web client (a GET of {@code <app>/<action>?...}, an action of
 * cuba.web.linkHandlerActions) is kept in the HTTP session until the UI handles it (see AppUI).
 */
public class CubaHttpFilter implements Filter {

    /** The HTTP session attributes of the last link: its request parameters and its action. */
    public static final String LAST_REQUEST_PARAMS_ATTR = "lastRequestParams";
    public static final String LAST_REQUEST_ACTION_ATTR = "lastRequestAction";

    protected List<HttpRequestFilter> requestFilters = new ArrayList<>();
    protected CubaAuthProvider authProvider;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (AppContext.getApplicationContext() != null) {
            requestFilters = new ArrayList<>(
                    AppContext.getApplicationContext().getBeansOfType(HttpRequestFilter.class).values());
            AnnotationAwareOrderComparator.sort(requestFilters);
            for (HttpRequestFilter requestFilter : requestFilters) {
                requestFilter.init(filterConfig);
            }
            if (AppContext.getApplicationContext().containsBean(CubaAuthProvider.NAME)) {
                authProvider = (CubaAuthProvider) AppContext.getApplicationContext().getBean(CubaAuthProvider.NAME);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        RequestContext.create(httpRequest, httpResponse);
        try {
            keepLink(httpRequest);
            new RequestFilterChain(requestFilters, (req, res) -> {
                HttpServletRequest r = (HttpServletRequest) req;
                HttpServletResponse s = (HttpServletResponse) res;
                if (!filterByAuthProvider(r, s, chain, authProvider == null)) {
                    handleNotFiltered(r, s, chain);
                }
            }).doFilter(request, response);
        } finally {
            RequestContext.destroy();
        }
    }

    protected void keepLink(HttpServletRequest request) {
        if (!"GET".equals(request.getMethod()) || AppContext.getApplicationContext() == null) {
            return;
        }
        String action = request.getRequestURI().substring(request.getContextPath().length());
        action = action.startsWith("/") ? action.substring(1) : action;
        if (!AppBeans.get(Configuration.class).getConfig(WebConfig.class).getLinkHandlerActions().contains(action)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            if (entry.getValue().length > 0) {
                params.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        request.getSession().setAttribute(LAST_REQUEST_PARAMS_ATTR, params);
        request.getSession().setAttribute(LAST_REQUEST_ACTION_ATTR, action);
    }

    /** Hands the request to the authentication provider; true when it took the request over. */
    protected boolean filterByAuthProvider(HttpServletRequest request, HttpServletResponse response,
                                           FilterChain chain, boolean byPass)
            throws IOException, ServletException {
        if (byPass) {
            return false;
        }
        authProvider.doFilter(request, response, chain);
        return true;
    }

    protected void handleNotFiltered(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        for (HttpRequestFilter requestFilter : requestFilters) {
            requestFilter.destroy();
        }
    }

    /** Runs the request filters one after another, then the last step. */
    protected static class RequestFilterChain implements FilterChain {
        private final List<HttpRequestFilter> filters;
        private final FilterChain last;
        private int index;

        RequestFilterChain(List<HttpRequestFilter> filters, FilterChain last) {
            this.filters = filters;
            this.last = last;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            if (index < filters.size()) {
                filters.get(index++).doFilter(request, response, this);
            } else {
                last.doFilter(request, response);
            }
        }
    }
}
