/*
 * Registers the portal's servlets, filters and listeners in code once the
 * ServletContextInitializedEvent arrives. The event supplies both the Spring application context
 * and the ServletContext, and each init step passes them to a per-item method that configures a
 * registration builder taken from the bean container. Servlets are set up first, then filters,
 * then listeners. Init parameters come from two static maps, read through protected getters so a
 * subclass can supply other values.
 */
package com.telsaria.thesis.portal.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;
import com.telsaria.thesis.core.sys.servlets.FilterRegistrationBuilder;
import com.telsaria.thesis.core.sys.servlets.ServletRegistrationBuilder;
import com.telsaria.thesis.core.sys.servlets.ThesisServletsInitializer;
import com.telsaria.thesis.portal.reminder.ws.ThesisMessageDispatcherServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.atmosphere.cpr.SessionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.filter.CharacterEncodingFilter;

@Component(ThesisPortalServletsInitializer.NAME)
public class ThesisPortalServletsInitializer implements ThesisServletsInitializer {

    protected final Logger log = LoggerFactory.getLogger(ThesisPortalServletsInitializer.class);

    public static final String NAME = "thesis_PortalServletsInitializer";

    /**
     * Both maps are filled once in the static block and returned as they are by their getters, so
     * every caller sees the same map instances.
     */
    protected static final Map<String, String> CHARACTER_ENCODING_FILTER_PARAMS = new HashMap<>();
    protected static final Map<String, String> SPRING_WS_SERVLET_PARAMS = new HashMap<>();

    static {
        SPRING_WS_SERVLET_PARAMS.put("transformWsdlLocations", "true");
        SPRING_WS_SERVLET_PARAMS.put("contextConfigLocation", "/WEB-INF/ws/ws-spring.xml");

        // With forceEncoding, Spring's CharacterEncodingFilter applies UTF-8 even when the request
        // already names an encoding, and sets it on the response too.
        CHARACTER_ENCODING_FILTER_PARAMS.put("encoding", "UTF-8");
        CHARACTER_ENCODING_FILTER_PARAMS.put("forceEncoding", "true");
    }

    @EventListener
    public void init(ServletContextInitializedEvent event) {
        initServlets(event);
        initFilters(event);
        initListeners(event);
    }

    public void initServlets(ServletContextInitializedEvent event) {
        ApplicationContext appCtx = event.getApplicationContext();
        ServletContext servletCtx = event.getSource();

        initPortalServlet(appCtx, servletCtx);
        initSpringWsServlet(appCtx, servletCtx);
    }

    protected void initPortalServlet(ApplicationContext appCtx, ServletContext servletCtx) {
        // Each registration asks the container for its own builder by name, configures it fluently
        // and ends with register().
        ServletRegistrationBuilder builder = AppBeans.getPrototype("thesis_ServletRegistrationBuilder");

        ServletRegistration.Dynamic registration = builder.withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("portal")
                .withClassName(ThesisPortalDispatcherServlet.class.getName())
                .withServletMappings("/*")
                .withLoadOnStartup(1)
                .register();

        log.info("'{}' servlet initialized", registration.getName());
    }

    protected void initSpringWsServlet(ApplicationContext appCtx, ServletContext servletCtx) {
        ServletRegistrationBuilder builder = AppBeans.getPrototype("thesis_ServletRegistrationBuilder");

        ServletRegistration.Dynamic registration = builder.withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("spring-ws")
                .withClassName(ThesisMessageDispatcherServlet.class.getName())
                .withServletMappings("/ws/assistant/*", "/ws/appIntegration/*",
                        "/ws/portalIntegration/*", "/ws/accountDocIntegration/*")
                .withInitParams(getSpringWsServletInitParams())
                .withLoadOnStartup(0)
                .register();

        log.info("'{}' servlet initialized", registration.getName());
    }

    protected Map<String, String> getSpringWsServletInitParams() {
        return SPRING_WS_SERVLET_PARAMS;
    }

    public void initFilters(ServletContextInitializedEvent event) {
        ApplicationContext appCtx = event.getApplicationContext();
        ServletContext servletCtx = event.getSource();

        initCharacterEncodingFilter(appCtx, servletCtx);
        initThesisHttpFilter(appCtx, servletCtx);
    }

    protected void initCharacterEncodingFilter(ApplicationContext appCtx, ServletContext servletCtx) {
        FilterRegistrationBuilder builder = AppBeans.getPrototype("thesis_FilterRegistrationBuilder");

        FilterRegistration.Dynamic registration = builder.withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("characterEncodingFilter")
                .withClassName(CharacterEncodingFilter.class.getName())
                .withAsyncSupported(true)
                .withInitParams(getCharacterEncodingFilterParams())
                .withAdditionalMappingForUrlPatterns("/*")
                .register();

        log.info("'{}' filter initialized successfully", registration.getName());
    }

    protected Map<String, String> getCharacterEncodingFilterParams() {
        return CHARACTER_ENCODING_FILTER_PARAMS;
    }

    protected void initThesisHttpFilter(ApplicationContext appCtx, ServletContext servletCtx) {
        FilterRegistrationBuilder builder = AppBeans.getPrototype("thesis_FilterRegistrationBuilder");

        FilterRegistration.Dynamic registration = builder.withAppCtx(appCtx)
                .withServletCtx(servletCtx)
                .withName("CubaHttpFilter")
                .withClassName(ThesisHttpFilter.class.getName())
                .withAsyncSupported(true)
                .withAdditionalMappingForUrlPatterns("/*")
                .register();

        log.info("'{}' filter initialized successfully", registration.getName());
    }

    public void initListeners(ServletContextInitializedEvent event) {
        ServletContext servletCtx = event.getSource();

        // RequestContextListener binds each incoming request to the thread handling it, so
        // Spring's request-scoped beans and RequestContextHolder can reach it.
        servletCtx.addListener(RequestContextListener.class);
        log.info("'{}' filter added successfully", RequestContextListener.class.getSimpleName());

        // SessionSupport is Atmosphere's session listener; registering it by class lets the
        // container create the instance.
        servletCtx.addListener(SessionSupport.class);
        log.info("'{}' filter added successfully", SessionSupport.class.getSimpleName());
    }
}
