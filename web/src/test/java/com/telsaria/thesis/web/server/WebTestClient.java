package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.web.sys.ThesisWebAppContextLoader;
import com.vaadin.server.VaadinSession;
import org.apache.catalina.Container;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.Servlet;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRegistration;

/**
 * The web client against a running core, once per test JVM: the core's war (system property {@code server.coreWar})
 * at /app-core in an embedded Tomcat on a free port, against the test database ({@code thesis.db.url}, default
 * {@code jdbc:postgresql://localhost:5432/thesis_web_test}, {@code thesis.db.user}, {@code thesis.db.password},
 * default {@code thesis}); the web tier's context started in this JVM as its web.xml does (ThesisWebAppContextLoader
 * over web-app.properties and web-spring.xml), calling that core. Its servlets are not run here.
 */
public final class WebTestClient {

    private static ApplicationContext context;
    private static org.apache.catalina.Context core;

    private WebTestClient() {
    }

    public static synchronized ApplicationContext start() throws Exception {
        if (context != null)
            return context;
        setDefault("thesis.db.url", "jdbc:postgresql://localhost:5432/thesis_web_test");
        setDefault("thesis.db.user", "thesis");
        setDefault("thesis.db.password", "thesis");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the web tier's middleware (system properties win over the application's properties)
        System.setProperty("cuba.connectionUrlList", "http://localhost:" + port + "/app-core");

        File base = Files.createTempDirectory("web-test-core").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.getHost().setAppBase(new File(base, "webapps").getAbsolutePath());
        new File(base, "webapps").mkdirs();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        core = tomcat.addWebapp("/app-core", war("server.coreWar"));
        core.setParentClassLoader(new ContainerClassLoader(WebTestClient.class.getClassLoader()));
        // the core's local file (its web.xml's file: location, which System settings writes): a new one of this run
        ApplicationParameter coreProperties = new ApplicationParameter();
        coreProperties.setName("appPropertiesConfig");
        coreProperties.setValue("file:" + new File(base, "app-core.local.app.properties").getAbsolutePath()
                + " /WEB-INF/local.app.properties classpath:com/telsaria/thesis/core/app.properties");
        coreProperties.setOverride(false);
        core.addApplicationParameter(coreProperties);
        tomcat.start();
        for (Container c : tomcat.getHost().findChildren()) {
            if (c.getState() != LifecycleState.STARTED)
                throw new IllegalStateException("Web application " + c.getName() + " did not start");
        }

        MockServletContext sc = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, String className) {
                return registration(ServletRegistration.Dynamic.class);
            }

            @Override
            public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
                return registration(ServletRegistration.Dynamic.class);
            }

            @Override
            public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
                return registration(FilterRegistration.Dynamic.class);
            }

            @Override
            public FilterRegistration.Dynamic addFilter(String filterName, String className) {
                return registration(FilterRegistration.Dynamic.class);
            }
        };
        // the tier's local file (web.xml's file: location, which System settings writes): a new one of this run
        sc.addInitParameter("appPropertiesConfig", "classpath:com/telsaria/thesis/web/web-app.properties file:"
                + new File(base, "local.app.properties").getAbsolutePath());
        new ThesisWebAppContextLoader().contextInitialized(new ServletContextEvent(sc));
        context = AppContext.getApplicationContext();
        return context;
    }

    /** Calls a bean's method without parameters on the core (in the core's class loader), e.g. its scheduled work. */
    public static Object callCoreBean(String beanName, String methodName) throws Exception {
        ClassLoader coreLoader = core.getLoader().getClassLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(coreLoader);
        try {
            Object bean = coreLoader.loadClass("com.telsaria.cuba.core.global.AppBeans")
                    .getMethod("get", String.class).invoke(null, beanName);
            return bean.getClass().getMethod(methodName).invoke(bean);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Deploys a JPDL process definition on the core: its workflow engine bean, called in the core's class loader. */
    public static void deployProcess(String key, String jpdl) throws Exception {
        File file = File.createTempFile(key, ".jpdl.xml");
        file.deleteOnExit();
        Files.write(file.toPath(), jpdl.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ClassLoader coreLoader = core.getLoader().getClassLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(coreLoader);
        try {
            Object engine = coreLoader.loadClass("com.telsaria.cuba.core.global.AppBeans")
                    .getMethod("get", String.class).invoke(null, "workflow_WfEngine");
            for (java.lang.reflect.Method method : engine.getClass().getMethods()) {
                if (method.getName().equals("deployJpdlXml")) {
                    method.invoke(engine, file.getAbsolutePath(), null);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** The session last bound: Vaadin's thread binding holds it weakly, and no servlet holds it here. */
    private static VaadinSession boundSession;

    /**
     * A Vaadin session of one browser, bound to the current thread (no servlet runs it here): its components are
     * numbered as they are attached.
     */
    public static VaadinSession newVaadinSession() {
        VaadinSession session = new VaadinSession(null) {
            private int connectorIds;

            @Override
            public boolean hasLock() {
                return true;
            }

            @Override
            public String createConnectorId(com.vaadin.server.ClientConnector connector) {
                return String.valueOf(++connectorIds);
            }
        };
        boundSession = session;
        VaadinSession.setCurrent(session);
        return session;
    }

    /** Registrations that take the settings and keep none. */
    @SuppressWarnings("unchecked")
    private static <T> T registration(Class<T> type) {
        return (T) Proxy.newProxyInstance(WebTestClient.class.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> {
                    Class<?> returnType = method.getReturnType();
                    if (returnType == boolean.class) return false;
                    if (returnType == int.class) return 0;
                    if (method.getName().equals("getName")) return "test";
                    if (java.util.Collection.class.isAssignableFrom(returnType)) return Collections.emptySet();
                    if (java.util.Map.class.isAssignableFrom(returnType)) return Collections.emptyMap();
                    return null;
                });
    }

    /** Hands on the container's classes (servlet API, Tomcat) and nothing else of the test's class path. */
    private static class ContainerClassLoader extends ClassLoader {

        private static final String[] CONTAINER = {"javax.servlet.", "javax.websocket.", "javax.el.",
                "javax.security.auth.message.", "org.apache.catalina.", "org.apache.tomcat.", "org.apache.coyote.",
                "org.apache.juli.", "org.apache.naming."};

        ContainerClassLoader(ClassLoader container) {
            super(container);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String prefix : CONTAINER) {
                if (name.startsWith(prefix))
                    return super.loadClass(name, resolve);
            }
            return ClassLoader.getPlatformClassLoader().loadClass(name);
        }

        @Override
        public java.net.URL getResource(String name) {
            return ClassLoader.getPlatformClassLoader().getResource(name);
        }

        @Override
        public java.util.Enumeration<java.net.URL> getResources(String name) throws IOException {
            return ClassLoader.getPlatformClassLoader().getResources(name);
        }
    }

    private static String war(String property) {
        String path = System.getProperty(property);
        if (path == null || !new File(path).isFile())
            throw new IllegalStateException("No war: system property " + property + " = " + path);
        return new File(path).getAbsolutePath();
    }

    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null)
            System.setProperty(name, value);
    }
}
