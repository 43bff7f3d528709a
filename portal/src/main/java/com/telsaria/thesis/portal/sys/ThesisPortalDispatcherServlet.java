package com.telsaria.thesis.portal.sys;

import com.telsaria.thesis.portal.reminder.ws.WebSocketPortalDispatcherServlet;
import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.MeteorServlet;
import org.atmosphere.util.Utils;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The portal's "portal" servlet (registered on /* by ThesisPortalServletsInitializer): Atmosphere's servlet with the
 * portal dispatcher that opens the HTTP session first behind it, so the assistant's websocket requests reach the
 * controllers with their AtmosphereResource.
 */
public class ThesisPortalDispatcherServlet extends MeteorServlet {

    public ThesisPortalDispatcherServlet() {
        super(new PlainRequestsDispatcherServlet(), "/*");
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

    /**
     * Atmosphere presets "text/plain" on the first request of a client that is no websocket upgrade; the
     * controllers' answers (the REST API's JSON, the OAuth errors) choose their own content type, so the dispatcher
     * sees the response with no content type until one is set.
     */
    static class PlainRequestsDispatcherServlet extends WebSocketPortalDispatcherServlet {

        private static final String CONTENT_TYPE = "Content-Type";

        @Override
        protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
            if (Utils.webSocketEnabled(request)) {
                super.doService(request, response);
                return;
            }
            super.doService(request, new HttpServletResponseWrapper(response) {
                private String contentType;

                @Override
                public String getContentType() {
                    return contentType;
                }

                @Override
                public void setContentType(String type) {
                    contentType = type;
                    super.setContentType(type);
                }

                @Override
                public String getHeader(String name) {
                    return CONTENT_TYPE.equalsIgnoreCase(name) ? contentType : super.getHeader(name);
                }

                @Override
                public Collection<String> getHeaders(String name) {
                    if (!CONTENT_TYPE.equalsIgnoreCase(name))
                        return super.getHeaders(name);
                    return contentType == null ? Collections.emptyList() : Collections.singletonList(contentType);
                }
            });
        }
    }
}
