/* Stand-in for the framework (cuba portal/client tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.portal.sys;

import com.telsaria.cuba.core.sys.AppContext;
import org.springframework.web.servlet.DispatcherServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The portal's MVC servlet: a Spring DispatcherServlet whose context (the servlet's "contextConfigLocation",
 * by default /WEB-INF/portal-dispatcher-spring.xml) has the portal's application context (the root context
 * PortalAppContextLoader registers) as parent, and which runs each request with no security context left on the
 * thread by an earlier one (a SOAP login sets one on its thread), and leaves none after it.
 */
public class PortalDispatcherServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;

    public static final String SPRING_CONTEXT_CONFIG = "/WEB-INF/portal-dispatcher-spring.xml";

    @Override
    public String getContextConfigLocation() {
        String location = super.getContextConfigLocation();
        return location != null ? location : SPRING_CONTEXT_CONFIG;
    }

    @Override
    protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AppContext.setSecurityContext(null);
        try {
            super.doService(request, response);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }
}
