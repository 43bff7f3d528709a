/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.ServletContextResourceLoader;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Starts the web client tier (the listener the web client's web.xml names): reads the application
 * properties the context parameter "appPropertiesConfig" lists (space-separated locations: /WEB-INF/...,
 * classpath:..., file:...; a missing one is skipped; ${...} takes a system property, else another of the
 * properties), builds the Spring context from the files the property "cuba.springContextConfig" lists with
 * the "vaadin" scope (one bean per Vaadin session), makes it the root
 * web application context, starts the application and publishes ServletContextInitializedEvent, where the
 * servlets and filters get registered.
 */
public class WebAppContextLoader implements ServletContextListener {

    public static final String APP_PROPS_CONFIG_PARAM = "appPropertiesConfig";
    public static final String SPRING_CONTEXT_CONFIG = "cuba.springContextConfig";

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext sc = servletContextEvent.getServletContext();
        initAppProperties(sc);
        initAppContext(sc);
        AppContext.startContext();
        AppContext.getApplicationContext().publishEvent(
                new ServletContextInitializedEvent(sc, AppContext.getApplicationContext()));
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        AppContext.stopContext();
        if (AppContext.getApplicationContext() instanceof XmlWebApplicationContext) {
            ((XmlWebApplicationContext) AppContext.getApplicationContext()).close();
        }
        AppContext.setApplicationContext(null);
    }

    protected void initAppProperties(ServletContext sc) {
        String config = sc.getInitParameter(APP_PROPS_CONFIG_PARAM);
        if (StringUtils.isBlank(config)) {
            return;
        }
        DefaultResourceLoader loader = new ServletContextResourceLoader(sc);
        for (String location : StringUtils.split(config)) {
            Resource resource = loader.getResource(location);
            if (!resource.exists()) {
                continue;
            }
            Properties properties = new Properties();
            try (InputStream stream = resource.getInputStream()) {
                properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException("Unable to read " + location, e);
            }
            for (String name : properties.stringPropertyNames()) {
                AppContext.setProperty(name, properties.getProperty(name).trim());
            }
        }
        // ${...} takes a system property, else another of the properties, as the core's loader resolves them
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper("${", "}", null, true);
        for (String name : AppContext.getPropertyNames()) {
            AppContext.setProperty(name, helper.replacePlaceholders(AppContext.getProperty(name), AppContext::getProperty));
        }
    }

    protected void initAppContext(@Nonnull ServletContext sc) {
        String config = AppContext.getProperty(SPRING_CONTEXT_CONFIG);
        if (StringUtils.isBlank(config)) {
            throw new IllegalStateException("No Spring context config: property " + SPRING_CONTEXT_CONFIG + " is not set");
        }
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(sc);
        context.setConfigLocations(StringUtils.split(config));
        context.addBeanFactoryPostProcessor(beanFactory ->
                beanFactory.registerScope(VaadinSessionScope.NAME, new VaadinSessionScope()));
        AppContext.setApplicationContext(context);
        context.refresh();
        sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    }
}
