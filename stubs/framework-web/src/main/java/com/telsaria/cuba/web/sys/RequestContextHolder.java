/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request the current thread serves (set by the servlet around each request). */
public final class RequestContextHolder {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private RequestContextHolder() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
