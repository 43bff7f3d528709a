/*
 * Prototype-scoped builder that registers a Vaadin servlet with websocket support. register
 * validates the parameters and then creates the servlet through the servlet registration manager.
 * It adds the servlet to the servlet context, applies the inherited configuration, and initializes
 * Atmosphere on the registration. The servlet is initialized last, with a config built from the
 * name and init parameters. Prototype scope gives each registration its own builder state.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.thesis.core.sys.servlets.ServletRegistrationBuilder;
import com.vaadin.server.communication.JSR356WebsocketInitializer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(AppServletRegistrationBuilder.NAME)
@Scope("prototype")
public class AppServletRegistrationBuilder extends ServletRegistrationBuilder {

    public static final String NAME = "thesis_AppServletRegistrationBuilder";

    @Override
    public ServletRegistration.Dynamic register() {
        checkParams();
        return create();
    }

    @Override
    protected ServletRegistration.Dynamic create() {
        try {
            Servlet servlet = servletRegistrationManager.createServlet(appCtx, className);
            ServletRegistration.Dynamic registration = servletCtx.addServlet(name, servlet);

            configure(registration);

            // Atmosphere setup runs after configure and before servlet.init, so the registration
            // is fully configured when websocket support is attached.
            JSR356WebsocketInitializer.initAtmosphereForVaadinServlet(registration, servletCtx);

            servlet.init(servletConfigFactory.createServletConfig(name, servletCtx, initParams));

            return registration;
        } catch (ServletException e) {
            // The checked ServletException is wrapped unchecked, with the servlet name in the
            // message, because register cannot declare it.
            throw new RuntimeException(String.format("An error occurred while initializing '%s' servlet", name), e);
        }
    }
}
