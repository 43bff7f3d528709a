/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.global.UserSession;

import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.communication.UidlRequestHandler;
import com.vaadin.server.communication.UidlWriter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * The Vaadin service of the web client (its bootstrap page loads jQuery): each request of a Vaadin session runs with
 * the security context of the session's user (the Vaadin session's UserSession attribute), cleared when the request
 * ends; UIDL requests are answered by CubaUidlRequestHandler (its writer's pass before writing runs as Vaadin 8.14 opens the message).
 */
public class CubaVaadinServletService extends VaadinServletService {

    private static final long serialVersionUID = 1L;

    /** jQuery, which the page's scripts call ($.getJSON of the assistant integration), from its webjar. */
    protected static final String JQUERY = "/dispatch/webjars/jquery/3.7.1/jquery.min.js";

    public CubaVaadinServletService(VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        super(servlet, deploymentConfiguration);
        addSessionInitListener(event -> event.getSession().addRequestHandler(
                (RequestHandler) (session, request, response) -> {
                    setSecurityContext(session);
                    return false;
                }));
        addSessionInitListener(event -> event.getSession().addBootstrapListener(new BootstrapListener() {
            @Override
            public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
            }

            @Override
            public void modifyBootstrapPage(BootstrapPageResponse response) {
                response.getDocument().head().appendElement("script").attr("type", "text/javascript")
                        .attr("src", response.getRequest().getContextPath() + JQUERY);
            }
        }));
    }

    protected void setSecurityContext(VaadinSession session) {
        UserSession userSession = session.getAttribute(UserSession.class);
        AppContext.setSecurityContext(userSession == null ? null : new SecurityContext(userSession));
    }

    @Override
    public void requestEnd(VaadinRequest request, VaadinResponse response, VaadinSession session) {
        try {
            super.requestEnd(request, response, session);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        List<RequestHandler> handlers = new ArrayList<>();
        ServletContext servletContext = getServlet().getServletContext();
        for (RequestHandler handler : super.createRequestHandlers()) {
            handlers.add(handler instanceof UidlRequestHandler && !(handler instanceof CubaUidlRequestHandler)
                    ? new CubaUidlRequestHandler(servletContext) : handler);
        }
        return handlers;
    }

    /** Answers UIDL requests with the web client's UIDL writer. */
    protected class CubaUidlRequestHandler extends UidlRequestHandler {

        private static final long serialVersionUID = 1L;

        protected final ServletContext servletContext;

        public CubaUidlRequestHandler(ServletContext servletContext) {
            this.servletContext = servletContext;
        }

        /**
         * The writer of this handler's responses. Vaadin 8.14's UidlRequestHandler writes with a UidlWriter of
         * its own (no hook), right after opening the message: this writer's pass before writing runs there.
         */
        protected UidlWriter createUidlWriter() {
            return new CubaUidlWriter(servletContext);
        }

        @Override
        protected void openJsonMessage(java.io.Writer writer, com.vaadin.server.VaadinResponse response)
                throws java.io.IOException {
            super.openJsonMessage(writer, response);
            com.vaadin.ui.UI ui = com.vaadin.ui.UI.getCurrent();
            if (ui != null) {
                createUidlWriter().write(ui, CubaUidlWriter.PREPARE_ONLY, false);
            }
        }
    }

    /**
     * The Vaadin session of the request, with the security context of its user set before any handler runs (the
     * UIDL handler runs before the session's own request handlers).
     */
    @Override
    public VaadinSession findVaadinSession(com.vaadin.server.VaadinRequest request)
            throws ServiceException, com.vaadin.server.SessionExpiredException {
        VaadinSession session = super.findVaadinSession(request);
        if (session != null) {
            setSecurityContext(session);
        }
        return session;
    }
}
