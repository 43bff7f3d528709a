/*
 * Spring-WS dispatcher servlet that stores each request's user principal in a thread-local before
 * dispatching. The most recently constructed instance is kept in a static field, so other code can
 * reach the principal through getInstance().getUserPrincipal(). init runs the superclass
 * initialization only once, guarded by a volatile flag.
 */
package com.telsaria.thesis.portal.reminder.ws;

import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ws.transport.http.MessageDispatcherServlet;

@SuppressWarnings({"UnusedDeclaration"})
public class ThesisMessageDispatcherServlet extends MessageDispatcherServlet {

    public ThreadLocal<Principal> getUserPrincipal() {
        return userPrincipal;
    }

    private final ThreadLocal<Principal> userPrincipal = new ThreadLocal<Principal>();

    // Overwritten by every constructor call, so it holds the last instance created.
    private static ThesisMessageDispatcherServlet currentServlet;

    protected volatile boolean initialized = false;

    public ThesisMessageDispatcherServlet() {
        super();
        currentServlet = this;
    }

    public static ThesisMessageDispatcherServlet getInstance() {
        return currentServlet;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        if (!initialized) {
            super.init(config);
            initialized = true;
        }
    }

    @Override
    protected void doService(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        userPrincipal.set(httpServletRequest.getUserPrincipal());

        // Forces an HTTP session to be created before dispatching, if none exists yet.
        httpServletRequest.getSession();

        super.doService(httpServletRequest, httpServletResponse);
    }
}
