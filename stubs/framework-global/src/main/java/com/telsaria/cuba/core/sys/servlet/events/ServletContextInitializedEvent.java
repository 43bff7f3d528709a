/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.servlet.events;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

/** Published when the servlet context and the application context are up. */
public class ServletContextInitializedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final ApplicationContext applicationContext;

    public ServletContextInitializedEvent(ServletContext source, ApplicationContext applicationContext) {
        super(source);
        this.applicationContext = applicationContext;
    }

    public ServletContext getSource() {
        return (ServletContext) super.getSource();
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
