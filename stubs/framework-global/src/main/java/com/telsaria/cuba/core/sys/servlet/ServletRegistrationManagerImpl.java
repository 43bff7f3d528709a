/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.servlet;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/** Loads the class with the context's class loader and lets the context wire the new instance. */
@Component(ServletRegistrationManager.NAME)
public class ServletRegistrationManagerImpl implements ServletRegistrationManager {

    @Override
    public Servlet createServlet(ApplicationContext context, String servletClass) {
        return (Servlet) create(context, servletClass);
    }

    @Override
    public Filter createFilter(ApplicationContext context, String filterClass) {
        return (Filter) create(context, filterClass);
    }

    private Object create(ApplicationContext context, String className) {
        try {
            ClassLoader loader = context.getClassLoader() != null ? context.getClassLoader() : getClass().getClassLoader();
            Class<?> c = loader.loadClass(className);
            return context.getAutowireCapableBeanFactory().createBean(c);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to load " + className, e);
        }
    }
}
