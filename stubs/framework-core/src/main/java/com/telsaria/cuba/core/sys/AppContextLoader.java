/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.sys.events.AppContextInitializedEvent;
import com.telsaria.cuba.core.sys.events.AppContextStartedEvent;
import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.ServletContextResourceLoader;
import org.springframework.web.context.support.XmlWebApplicationContext;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Starts the middleware (the listener of the core's web.xml): reads the application properties the context
 * parameter "appPropertiesConfig" lists (space-separated locations: /WEB-INF/..., classpath:..., file:...; a
 * missing one is skipped; ${...} takes a system property, else another of the properties; cuba.dbDir defaults to WEB-INF/db), builds the Spring context from the files the property "cuba.springContextConfig"
 * lists, publishes AppContextInitializedEvent, starts the application (AppContextStartedEvent) and publishes
 * ServletContextInitializedEvent, where the servlets get registered.
 */
public class AppContextLoader implements ServletContextListener {

    public static final String APP_PROPS_CONFIG_PARAM = "appPropertiesConfig";
    public static final String SPRING_CONTEXT_CONFIG = "cuba.springContextConfig";

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext sc = servletContextEvent.getServletContext();
        initAppProperties(sc);
        initAppContext(sc);
        afterInitAppContext();
        AppContext.startContext();
        AppContext.getApplicationContext().publishEvent(new AppContextStartedEvent(AppContext.getApplicationContext()));
        AppContext.getApplicationContext().publishEvent(new ServletContextInitializedEvent(sc, AppContext.getApplicationContext()));
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        AppContext.stopContext();
        if (AppContext.getApplicationContext() instanceof XmlWebApplicationContext)
            ((XmlWebApplicationContext) AppContext.getApplicationContext()).close();
        AppContext.setApplicationContext(null);
    }

    protected void initAppProperties(ServletContext sc) {
        String config = sc.getInitParameter(APP_PROPS_CONFIG_PARAM);
        if (StringUtils.isBlank(config))
            return;
        DefaultResourceLoader loader = new ServletContextResourceLoader(sc);
        for (String location : StringUtils.split(config)) {
            Resource resource = loader.getResource(location);
            if (!resource.exists())
                continue;
            Properties properties = new Properties();
            try (InputStream stream = resource.getInputStream()) {
                properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException("Unable to read " + location, e);
            }
            for (String name : properties.stringPropertyNames()) {
                if (AppContext.getProperty(name) == null)
                    AppContext.setProperty(name, SystemPropertyUtils.resolvePlaceholders(properties.getProperty(name).trim(), true));
            }
        }
        if (AppContext.getProperty("cuba.dbDir") == null && sc.getRealPath("/WEB-INF/db") != null)
            AppContext.setProperty("cuba.dbDir", sc.getRealPath("/WEB-INF/db"));
        // ${...} left after the system properties takes the application's properties (thesis.reportsDir=${cuba.dbDir}/..)
        for (String name : AppContext.getPropertyNames()) {
            if (AppContext.getProperty(name).contains("${"))
                AppContext.setProperty(name, new PropertyPlaceholderHelper("${", "}", null, true)
                        .replacePlaceholders(AppContext.getProperty(name), AppContext::getProperty));
        }
        // the directories the properties name (cuba.dataDir, thesis.reportsDir, ...) are made at start
        for (String name : AppContext.getPropertyNames()) {
            if (name.endsWith("Dir") && AppContext.getProperty(name) != null && !AppContext.getProperty(name).isEmpty())
                new java.io.File(AppContext.getProperty(name)).mkdirs();
        }
    }

    protected void initAppContext(@Nonnull ServletContext sc) {
        String config = AppContext.getProperty(SPRING_CONTEXT_CONFIG);
        if (StringUtils.isBlank(config))
            throw new IllegalStateException("No Spring context config: property " + SPRING_CONTEXT_CONFIG + " is not set");
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(sc);
        context.setConfigLocations(StringUtils.split(config));
        AppContext.setApplicationContext(context);
        context.refresh();
        sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    }

    /** Runs once the context is built, before the application starts. */
    protected void afterInitAppContext() {
        AppContext.getApplicationContext().publishEvent(new AppContextInitializedEvent(AppContext.getApplicationContext()));
    }
}
