/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.servlet;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.springframework.context.ApplicationContext;

/** Makes servlet and filter instances of a class named at run time. */
public interface ServletRegistrationManager {

    String NAME = "cuba_ServletRegistrationManager";

    Servlet createServlet(ApplicationContext context, String servletClass);

    Filter createFilter(ApplicationContext context, String filterClass);
}
