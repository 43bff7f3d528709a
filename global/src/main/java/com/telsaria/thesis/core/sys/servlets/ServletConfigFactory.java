/*
 * Builds the configuration objects passed to init() of the servlets and filters that the
 * registration builders create. Both methods return the same facade type. It implements
 * FilterConfig and ServletConfig and answers with the name, context and init parameters it was
 * constructed with.
 */
package com.telsaria.thesis.core.sys.servlets;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;

@Component(ServletConfigFactory.NAME)
public class ServletConfigFactory {

    public static final String NAME = "thesis_ServletConfigFactory";

    public FilterConfig createFilterConfig(String name, ServletContext servletContext, Map<String, String> initParams) {
        return new ConfigFacade(name, servletContext, initParams);
    }

    public ServletConfig createServletConfig(String name, ServletContext servletContext, Map<String, String> initParams) {
        return new ConfigFacade(name, servletContext, initParams);
    }

    /**
     * One class serves both interfaces, so getFilterName and getServletName return the same name.
     */
    protected static class ConfigFacade implements FilterConfig, ServletConfig {
        protected String name;
        protected ServletContext servletContext;
        /**
         * Copied at construction, so later changes to the builder's map do not reach an
         * initialized servlet or filter; a null map fails in putAll.
         */
        protected Map<String, String> initParams = new HashMap<>();

        protected ConfigFacade(String name, ServletContext servletContext, Map<String, String> initParams) {
            this.name = name;
            this.servletContext = servletContext;
            this.initParams.putAll(initParams);
        }

        @Override
        public String getFilterName() {
            return name;
        }

        @Override
        public String getServletName() {
            return name;
        }

        @Override
        public ServletContext getServletContext() {
            return servletContext;
        }

        @Override
        public String getInitParameter(String paramName) {
            return initParams.get(paramName);
        }

        /**
         * The names come from a HashMap, so their order is unspecified.
         */
        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.enumeration(initParams.keySet());
        }
    }
}
