package com.telsaria.thesis.portal.sys;

import com.telsaria.thesis.portal.reminder.ws.WebSocketPortalDispatcherServlet;

/**
 * The portal's "portal" servlet (registered on /* by ThesisPortalServletsInitializer): the portal dispatcher
 * that opens the HTTP session first, which the assistant's websocket (Atmosphere) requests need.
 */
public class ThesisPortalDispatcherServlet extends WebSocketPortalDispatcherServlet {
}
