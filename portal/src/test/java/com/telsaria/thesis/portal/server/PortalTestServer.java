package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.client.sys.remoting.SessionRemoteInvocationFactory;
import com.telsaria.cuba.core.app.ConfigStorageService;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the server once per test JVM as the server module deploys it: the core's war at /app-core and the portal's at
 * /app-portal, in an embedded Tomcat on a free port, against the test database (system properties
 * {@code thesis.db.url}, default {@code jdbc:postgresql://localhost:5432/thesis_portal_test}, {@code thesis.db.user},
 * {@code thesis.db.password}, default {@code thesis}); the wars are named by {@code server.coreWar} and
 * {@code server.portalWar}.
 */
public final class PortalTestServer {

    public static final String REMINDER_NS = "http://www.telsaria.com/schema/thesis/reminder";

    private static String url;

    private PortalTestServer() {
    }

    /** The server's address, e.g. http://localhost:12345. */
    public static synchronized String start() throws Exception {
        if (url != null)
            return url;
        setDefault("thesis.db.url", "jdbc:postgresql://localhost:5432/thesis_portal_test");
        setDefault("thesis.db.user", "thesis");
        setDefault("thesis.db.password", "thesis");
        // the assistant's websocket is on (portal-app.properties leaves it off)
        setDefault("thesis.assistant.useWebSocket", "true");
        setDefault("thesis.assistant.webSocketKeepAliveTimeout", "60000");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String address = "http://localhost:" + port;
        // the portal's middleware (system properties reach every web application)
        System.setProperty("cuba.connectionUrlList", address + "/app-core");

        File base = Files.createTempDirectory("portal-test-server").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.getHost().setAppBase(new File(base, "webapps").getAbsolutePath());
        new File(base, "webapps").mkdirs();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // each web application sees its own WEB-INF/lib and the container's classes only, as in the server
        ClassLoader containerOnly = new ContainerClassLoader(PortalTestServer.class.getClassLoader());
        tomcat.addWebapp("/app-core", war("server.coreWar")).setParentClassLoader(containerOnly);
        Context portal = tomcat.addWebapp("/app-portal", war("server.portalWar"));
        portal.setParentClassLoader(containerOnly);
        // the container's websocket support, as Tomcat's lib brings it (the class loader above hides its services file)
        portal.addServletContainerInitializer(new WsSci(), null);
        tomcat.start();
        for (Container context : tomcat.getHost().findChildren()) {
            if (context.getState() != LifecycleState.STARTED)
                throw new IllegalStateException("Web application " + context.getName() + " did not start");
        }
        url = address;
        // before the clients come: the default task type, as admin saves it in the system settings (the portal's cards
        // read it)
        AppContext.setSecurityContext(new SecurityContext(coreService(AuthenticationService.class, AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        try {
            coreService(ConfigStorageService.class, ConfigStorageService.NAME)
                    .setDbProperty("taskTypeDefault", "tm$TaskType-8d958a4c-a928-4781-bbfa-de802c5c5418-edit");
        } finally {
            AppContext.setSecurityContext(null);
        }
        return url;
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

    /** Posts {@code <op>Request} with the given children to the portal's /ws/assistant; answers the response body. */
    public static String soap(String op, String children) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/app-portal/ws/assistant").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        connection.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><ns:" + op + "Request xmlns:ns=\"" + REMINDER_NS + "\">" + children + "</ns:" + op
                + "Request></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of the response's {@code <op>Response} element, or null when the body has none (a fault). */
    public static String responseText(String op, String body) {
        Matcher m = Pattern.compile("<(\\w+:)?" + op + "Response[^>]*>([^<]*)<").matcher(body);
        return m.find() ? m.group(2) : null;
    }

    /** A service of the core called over its remoting as the portal calls it, under the thread's security context. */
    @SuppressWarnings("unchecked")
    public static <T> T coreService(Class<T> serviceInterface, String name) {
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceInterface(serviceInterface);
        proxy.setServiceUrl(url + "/app-core/remoting/" + name);
        proxy.setRemoteInvocationFactory(new SessionRemoteInvocationFactory());
        proxy.afterPropertiesSet();
        return (T) proxy.getObject();
    }
}
