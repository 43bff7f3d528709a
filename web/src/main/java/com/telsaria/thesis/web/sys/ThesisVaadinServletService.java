/*
 * Replaces the standard UIDL request handler with one whose writer keeps voice companions in step
 * with their components before each UI response is written. The flow runs from
 * createRequestHandlers to ThesisUidlRequestHandler, which creates a ThesisUidlWriter. In write,
 * that writer passes every dirty connector to checkVoiceCompanionRegistration and then writes
 * normally. A component visible to the client gets its companion's standard commands and is
 * attached to the shared actions registry of VoiceControlManager. A hidden component has its
 * companion detached. A detach listener detaches the companion when the connector itself is
 * detached.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.sys.CubaUidlWriter;
import com.telsaria.cuba.web.sys.CubaVaadinServletService;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.utils.InstanceOfChain;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.communication.UidlWriter;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletContext;

public class ThesisVaadinServletService extends CubaVaadinServletService {

    public ThesisVaadinServletService(VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        super(servlet, deploymentConfiguration);
    }

    @Override
    protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        // Handlers are copied in their original order and only the UIDL handler is swapped in
        // place, so request processing order stays the same; any subclass of
        // CubaUidlRequestHandler is also replaced.
        List<RequestHandler> requestHandlers = super.createRequestHandlers();
        List<RequestHandler> thesisRequestHandlers = new ArrayList<>();

        ServletContext servletContext = getServlet().getServletContext();
        for (RequestHandler requestHandler : requestHandlers) {
            if (requestHandler instanceof CubaUidlRequestHandler) {
                thesisRequestHandlers.add(new ThesisUidlRequestHandler(servletContext));
            } else {
                thesisRequestHandlers.add(requestHandler);
            }
        }

        return thesisRequestHandlers;
    }

    /**
     * Non-static so that createUidlWriter can reach the enclosing service's getServlet() for the
     * servlet context.
     */
    protected class ThesisUidlRequestHandler extends CubaUidlRequestHandler {

        public ThesisUidlRequestHandler(ServletContext servletContext) {
            super(servletContext);
        }

        @Override
        protected UidlWriter createUidlWriter() {
            return new ThesisUidlWriter(getServlet().getServletContext());
        }
    }

    protected static class ThesisUidlWriter extends CubaUidlWriter {

        public ThesisUidlWriter(ServletContext servletContext) {
            super(servletContext);
        }

        @Override
        public void write(UI ui, Writer writer, boolean analyzeLayouts) throws IOException {
            for (ClientConnector dirtyConnector : ui.getConnectorTracker().getDirtyConnectors()) {
                // Check that only from attached components we can register and unregister companion
                // If component was detached we remove companion and its actions
                checkVoiceCompanionRegistration(dirtyConnector);
            }
            // Companion state is updated first, so the response written here already reflects the
            // registrations.
            super.write(ui, writer, analyzeLayouts);
        }

        protected void checkVoiceCompanionRegistration(ClientConnector dirtyConnector) {
            // The lambda receives the connector as a Component; connectors that are not components
            // are not handled here.
            InstanceOfChain.when(dirtyConnector).is(Component.class, component -> {
                // Components without a companion get neither a listener nor any registration.
                VoiceCompanion companion = VoiceCompanionsRepository.voiceCompanion(component);
                if (companion == null) {
                    return;
                }

                // This runs each time the connector is dirty. DetachCompanionListener equality is
                // based on the companion, so listeners wrapping the same companion compare equal.
                dirtyConnector.addDetachListener(new DetachCompanionListener(companion));

                if (WebComponentsHelper.isComponentVisibleToClient(component)) {
                    // Standard commands are registered before the companion is attached to the
                    // registry of the VoiceControlManager instance.
                    companion.registerStandardCommands();
                    companion.attach(VoiceControlManager.getInstance().getActionsRegistry());
                } else {
                    // A component that exists but is not visible to the client loses its companion
                    // actions until a later write finds it visible again.
                    companion.detach();
                }
            });
        }
    }

    /**
     * Bridges connector detachment to the companion, so a removed component's voice actions are
     * detached as well.
     */
    protected static class DetachCompanionListener implements ClientConnector.DetachListener {

        private final VoiceCompanion companion;

        public DetachCompanionListener(VoiceCompanion companion) {
            this.companion = companion;
        }

        @Override
        public void detach(ClientConnector.DetachEvent event) {
            companion.detach();
        }

        /**
         * Two listeners are equal exactly when they wrap equal companions; hashCode matches this,
         * giving 0 for a null companion.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DetachCompanionListener that = (DetachCompanionListener) o;
            return Objects.equals(companion, that.companion);
        }

        @Override
        public int hashCode() {
            return companion != null ? companion.hashCode() : 0;
        }
    }
}
