/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.springframework.context.ApplicationContext;

/**
 * The running application: its Spring context, its properties (set by the tier's loader from
 * app.properties files; system properties override them), the security context of the current
 * thread and the start/stop listeners.
 */
public class AppContext {

    private static volatile ApplicationContext context;
    private static final Map<String, String> properties = new ConcurrentHashMap<>();
    private static final List<Listener> listeners = new ArrayList<>();
    private static final ThreadLocal<SecurityContext> securityContextHolder = new ThreadLocal<>();
    private static volatile boolean started;

    /** Receives the application's start and stop. */
    public interface Listener {
        void applicationStarted();

        void applicationStopped();
    }

    @Nullable
    public static ApplicationContext getApplicationContext() {
        return context;
    }

    public static void setApplicationContext(@Nullable ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @Nullable
    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : properties.get(key);
    }

    public static void setProperty(String key, @Nullable String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public static Set<String> getPropertyNames() {
        return properties.keySet();
    }

    @Nullable
    public static SecurityContext getSecurityContext() {
        return securityContextHolder.get();
    }

    public static void setSecurityContext(@Nullable SecurityContext securityContext) {
        if (securityContext == null) {
            securityContextHolder.remove();
        } else {
            securityContextHolder.set(securityContext);
        }
    }

    /** Adds a listener; called at once if the application has already started. */
    public static void addListener(Listener listener) {
        boolean now;
        synchronized (listeners) {
            listeners.add(listener);
            now = started;
        }
        if (now) {
            listener.applicationStarted();
        }
    }

    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /** Called by the tier's loader once the context is up. */
    public static void startContext() {
        List<Listener> copy;
        synchronized (listeners) {
            started = true;
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) {
            // one listener's failure (e.g. a service not implemented yet) is logged and does not stop the others
            try {
                listener.applicationStarted();
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(AppContext.class).error("Application start listener " + listener + " failed", e);
            }
        }
    }

    /** Called by the tier's loader when the application stops. */
    public static void stopContext() {
        List<Listener> copy;
        synchronized (listeners) {
            started = false;
            copy = new ArrayList<>(listeners);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            copy.get(i).applicationStopped();
        }
    }

    /** Runs the operation under that security context, then puts back the thread's previous one. */
    public static void withSecurityContext(SecurityContext securityContext, Runnable operation) {
        SecurityContext previous = getSecurityContext();
        setSecurityContext(securityContext);
        try {
            operation.run();
        } finally {
            setSecurityContext(previous);
        }
    }
}
