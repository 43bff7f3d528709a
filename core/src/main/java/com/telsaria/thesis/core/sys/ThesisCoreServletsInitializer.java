package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.remoting.RemotingServlet;
import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;
import com.telsaria.thesis.core.sys.servlets.ServletRegistrationBuilder;
import com.telsaria.thesis.core.sys.servlets.ThesisServletsInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component(ThesisCoreServletsInitializer.NAME)
public class ThesisCoreServletsInitializer implements ThesisServletsInitializer {

    public static final String NAME = "thesis_CoreServletsInitializer";

    private final Logger log = LoggerFactory.getLogger(ThesisCoreServletsInitializer.class);

    @SuppressWarnings("unused")
    @EventListener
    public void init(ServletContextInitializedEvent event) {
        initServlets(event);
    }

    @Override
    public void initServlets(ServletContextInitializedEvent event) {
        String servletName = "remoting";

        // A prototype lookup returns a new builder each time, so settings from other registrations
        // do not carry over.
        AppBeans.<ServletRegistrationBuilder>getPrototype("thesis_ServletRegistrationBuilder")
                .withAppCtx(event.getApplicationContext())
                .withServletCtx(event.getSource())
                .withName(servletName)
                .withClassName(RemotingServlet.class.getName())
                .withServletMappings("/remoting/*")
                .withLoadOnStartup(1)
                .register();
        log.info("'{}' servlet initialized", servletName);
    }
}
