/*
 * Portal dispatcher servlet that creates the HTTP session, if none exists, before each request
 * goes through standard portal dispatching.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.cuba.portal.sys.PortalDispatcherServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSocketPortalDispatcherServlet extends PortalDispatcherServlet {

    @Override
    protected void doService(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        httpServletRequest.getSession();
        super.doService(httpServletRequest, httpServletResponse);
    }
}
