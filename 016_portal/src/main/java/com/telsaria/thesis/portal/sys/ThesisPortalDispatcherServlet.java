package com.telsaria.thesis.portal.sys;

import com.telsaria.thesis.portal.reminder.ws.WebSocketPortalDispatcherServlet;
import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.MeteorServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The portal's "portal" servlet (registered on /* by ThesisPortalServletsInitializer): Atmosphere's servlet with the
 * portal dispatcher that opens the HTTP session first behind it, so the assistant's websocket requests reach the
 * controllers with their AtmosphereResource.
 */
public class ThesisPortalDispatcherServlet extends MeteorServlet {

    public ThesisPortalDispatcherServlet() {
        super(new WebSocketPortalDispatcherServlet(), "/*");
        framework().addInitParameter(ApplicationConfig.ANALYTICS, "false");
    }

    @Override
    public void init(ServletConfig sc) throws ServletException {
        // the servlet is initialized before it is registered on /*: the websocket endpoints get that mapping here,
        // the websocket requests find the servlet's path from its registration later
        framework().addInitParameter(ApplicationConfig.JSR356_MAPPING_PATH, "/{path}");
        super.init(sc);
        framework().addInitParameter(ApplicationConfig.JSR356_MAPPING_PATH, null);
    }
}
