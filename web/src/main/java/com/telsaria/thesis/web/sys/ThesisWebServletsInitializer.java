package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;
import com.telsaria.cuba.web.sys.CubaHttpFilter;
import com.telsaria.thesis.core.sys.servlets.FilterRegistrationBuilder;
import com.telsaria.thesis.core.sys.servlets.ServletRegistrationBuilder;
import com.telsaria.thesis.core.sys.servlets.ThesisServletsInitializer;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component(ThesisWebServletsInitializer.NAME)
public class ThesisWebServletsInitializer implements ThesisServletsInitializer {

    public static final String NAME = "thesis_WebServletsInitializer";

    protected static final Map<String, String> THESIS_SERVLET_PARAMS = new HashMap<>();

    static {
        // Shared static map returned as the main servlet init params; changes made through
        // getMainServletInitParams affect every caller.
        THESIS_SERVLET_PARAMS.put("application", "com.telsaria.thesis.web.DocflowApp");
        THESIS_SERVLET_PARAMS.put("widgetset", "com.telsaria.thesis.web.toolkit.ui.ThesisWidgetset");
        // Lets Atmosphere use WebSocket alongside Servlet 3 async, which is why the main servlet
        // and the filter are registered with async support.
        THESIS_SERVLET_PARAMS.put("org.atmosphere.useWebSocketAndServlet3", "true");
    }

    protected final Logger log = LoggerFactory.getLogger(ThesisWebServletsInitializer.class);

    /**
     * Spring calls this when a ServletContextInitializedEvent is published; the event's source is
     * the ServletContext and it also carries the ApplicationContext.
     */
    @EventListener
    public void init(ServletContextInitializedEvent event) {
        // Servlets are registered before filters; the filter is mapped to URL patterns, so it also
        // covers the servlets registered here.
        initServlets(event);
        initFilters(event);
    }

    /**
     * Public, so a caller can run servlet registration alone, without adding the filter.
     */
    public void initServlets(ServletContextInitializedEvent event) {
        ApplicationContext appCtx = event.getApplicationContext();
        ServletContext servletCtx = event.getSource();

        // Call order here does not decide container load order; the loadOnStartup values 0 and 1
        // do.
        initMainServlet(appCtx, servletCtx);
        initDispatcherServlet(appCtx, servletCtx);

    }

    protected void initMainServlet(ApplicationContext appCtx, ServletContext servletCtx) {
        String servletName = "thesis_servlet";
        // Prototype beans: each registration gets a fresh builder, so settings from one
        // registration do not carry into another.
        AppServletRegistrationBuilder builder = AppBeans.getPrototype("thesis_AppServletRegistrationBuilder");

        builder
                .withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName(servletName)
                .withClassName(ThesisApplicationServlet.class.getName())
                .withServletMappings("/*")
                .withInitParams(getMainServletInitParams())
                .withLoadOnStartup(0)
                .withAsyncSupported(true)
                .register();

        log.info("'{}' servlet initialized", servletName);
    }

    /**
     * Returns the static map itself rather than a copy; override this to give the main servlet
     * different params.
     */
    protected Map<String, String> getMainServletInitParams() {
        return THESIS_SERVLET_PARAMS;
    }

    protected void initDispatcherServlet(ApplicationContext appCtx, ServletContext servletCtx) {
        ServletRegistrationBuilder builder = AppBeans.getPrototype("thesis_ServletRegistrationBuilder");

        // Unlike the main servlet, no init params or async flag are set here, and the returned
        // registration is kept for logging.
        ServletRegistration.Dynamic registration = builder
                .withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("dispatcher")
                .withClassName(ThesisDispatcherServlet.class.getName())
                .withServletMappings("/dispatch/*")
                .withLoadOnStartup(1)
                .register();

        log.info("'{}' servlet initialized", registration.getName());
    }

    public void initFilters(ServletContextInitializedEvent event) {
        // Unpacks the same two event fields that initServlets reads.
        initCubaHttpFilter(event.getApplicationContext(), event.getSource());
    }

    protected void initCubaHttpFilter(ApplicationContext appCtx, ServletContext servletCtx) {
        FilterRegistrationBuilder builder = AppBeans.getPrototype("thesis_FilterRegistrationBuilder");

        FilterRegistration.Dynamic registration = builder
                .withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("CubaHttpFilter")
                .withClassName(CubaHttpFilter.class.getName())
                .withAsyncSupported(true)
                .withAdditionalMappingForUrlPatterns("/*")
                .register();

        log.info("'{}' filter initialized successfully", registration.getName());
    }
}
