/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** The HTTP request and response the current thread serves; set by the web tier's HTTP filter around each request. */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    protected final HttpServletRequest request;
    protected final HttpServletResponse response;

    protected RequestContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /** The context of the current request, or null outside one. */
    @Nullable
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void create(HttpServletRequest request, HttpServletResponse response) {
        CURRENT.set(new RequestContext(request, response));
        RequestContextHolder.setRequest(request);
    }

    public static void destroy() {
        CURRENT.remove();
        RequestContextHolder.setRequest(null);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpSession getSession() {
        return request.getSession();
    }
}
