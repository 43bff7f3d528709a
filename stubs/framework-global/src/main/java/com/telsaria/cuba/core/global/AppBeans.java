/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.sys.AppContext;

import java.util.Map;

import org.springframework.context.ApplicationContext;

/** Looks beans up in the running Spring context. */
public final class AppBeans {

    private AppBeans() {
    }

    private static ApplicationContext context() {
        ApplicationContext context = AppContext.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("The application context is not set up");
        }
        return context;
    }

    /** The bean of the given name. */
    public static <T> T get(String name) {
        return (T) context().getBean(name);
    }

    /** The bean of the given name and type. */
    public static <T> T get(String name, Class<T> beanType) {
        return context().getBean(name, beanType);
    }

    /** The bean of the given type; where several implement it, the one whose name is the type's NAME field. */
    public static <T> T get(Class<T> beanType) {
        ApplicationContext context = context();
        Map<String, T> beans = context.getBeansOfType(beanType);
        if (beans.size() == 1) {
            return beans.values().iterator().next();
        }
        try {
            Object name = beanType.getField("NAME").get(null);
            if (name instanceof String && context.containsBean((String) name)) {
                return context.getBean((String) name, beanType);
            }
        } catch (ReflectiveOperationException ignored) {
            // no NAME constant: leave the choice to Spring (primary bean or error)
        }
        return context.getBean(beanType);
    }

    /** A new instance of a prototype bean, made with the given constructor arguments. */
    public static <T> T getPrototype(String name, Object... args) {
        return (T) context().getBean(name, args);
    }

    public static <T> Map<String, T> getAll(Class<T> beanType) {
        return context().getBeansOfType(beanType);
    }

    /** Whether the running context has a bean of that name. */
    public static boolean containsBean(String name) {
        return com.telsaria.cuba.core.sys.AppContext.getApplicationContext() != null
                && com.telsaria.cuba.core.sys.AppContext.getApplicationContext().containsBean(name);
    }
}
