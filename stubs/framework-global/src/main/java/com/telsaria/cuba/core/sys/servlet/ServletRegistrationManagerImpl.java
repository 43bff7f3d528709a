/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.servlet;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/** Loads the class with the context's class loader, makes an instance and lets the context wire its fields. */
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
            // not createBean: that would hand a FrameworkServlet the root context instead of its own
            Object instance = BeanUtils.instantiateClass(c);
            context.getAutowireCapableBeanFactory().autowireBean(instance);
            return instance;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to load " + className, e);
        }
    }
}
