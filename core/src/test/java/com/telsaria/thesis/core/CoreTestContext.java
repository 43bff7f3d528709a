package com.telsaria.thesis.core;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicatesSerializableFactory;
import com.telsaria.thesis.core.sys.ThesisAppContextLoader;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRegistration;
import java.lang.reflect.Proxy;
import java.util.Collections;

/**
 * Starts the core tier once per test JVM as its web.xml does (ThesisAppContextLoader over app.properties and
 * spring.xml) against the test database: system properties {@code thesis.db.url} (default
 * {@code jdbc:postgresql://localhost:5432/thesis_test}), {@code thesis.db.user}, {@code thesis.db.password}
 * (default {@code thesis}).
 */
public final class CoreTestContext {

    private static ApplicationContext context;

    private CoreTestContext() {
    }

    public static synchronized ApplicationContext start() {
        if (context != null) {
            // other tests of the JVM may have put their own context in place meanwhile
            AppContext.setApplicationContext(context);
            return context;
        }
        setDefault("thesis.db.url", "jdbc:postgresql://localhost:5432/thesis_test");
        setDefault("thesis.db.user", "thesis");
        setDefault("thesis.db.password", "thesis");

        MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, String className) {
                return registration();
            }

            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, javax.servlet.Servlet servlet) {
                return registration();
            }
        };
        sc.addInitParameter("appPropertiesConfig", "classpath:com/telsaria/thesis/core/app.properties");
        new ThesisAppContextLoader().contextInitialized(new ServletContextEvent(sc));
        context = AppContext.getApplicationContext();
        // loaded now, while this context is the current one: the card predicates' factory takes beans when first
        // loaded (the caches' reload after the start loads it too, when other tests may have put their own in place)
        new PredicatesSerializableFactory();
        return context;
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null)
            System.setProperty(name, value);
    }

    /** The servlets are not run here: their registration takes the settings and keeps none. */
    private static ServletRegistration.Dynamic registration() {
        return (ServletRegistration.Dynamic) Proxy.newProxyInstance(CoreTestContext.class.getClassLoader(),
                new Class[]{ServletRegistration.Dynamic.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (java.util.Collection.class.isAssignableFrom(type)) return Collections.emptySet();
                    if (java.util.Map.class.isAssignableFrom(type)) return Collections.emptyMap();
                    return null;
                });
    }
}
