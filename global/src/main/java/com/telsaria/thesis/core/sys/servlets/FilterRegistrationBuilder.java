/*
 * Prototype-scoped builder that creates a filter from a class name and initializes it with a
 * config built from the collected name, context and init parameters. It then adds the filter to
 * the ServletContext and attaches its mappings. URL-pattern and servlet-name mappings are kept in
 * separate lists, each entry with its own dispatcher types and match order. register stops unless
 * at least one of the two lists has an entry.
 */
package com.telsaria.thesis.core.sys.servlets;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FilterRegistrationBuilder.NAME)
@Scope("prototype")
public class FilterRegistrationBuilder extends AbstractRegistrationBuilder<FilterRegistration.Dynamic, FilterRegistrationBuilder> {
    public static final String NAME = "thesis_FilterRegistrationBuilder";

    /**
     * Each call appends a new mapping, so repeated calls lead to several addMapping calls made in
     * the same order.
     */
    protected List<FilterMapping> filterUrlMappings = new ArrayList<>();
    protected List<FilterMapping> filterServletNamesMappings = new ArrayList<>();

    private final Logger log = LoggerFactory.getLogger(ServletRegistrationBuilder.class);

    public FilterRegistrationBuilder() {
    }

    public FilterRegistrationBuilder(ApplicationContext appCtx, ServletContext servletCtx) {
        super(appCtx, servletCtx);
    }

    public FilterRegistrationBuilder withAdditionalMappingForUrlPatterns(EnumSet<DispatcherType> dispatcherTypes,
                                                                 boolean isMatchAfter, String... urlPatterns) {
        filterUrlMappings.add(FilterMapping.of(dispatcherTypes, isMatchAfter, urlPatterns));
        return this;
    }

    /**
     * Shorthand for REQUEST dispatch only, with isMatchAfter false, which places the mapping
     * before the mappings declared in the deployment descriptor.
     */
    public FilterRegistrationBuilder withAdditionalMappingForUrlPatterns(String... urlPatterns) {
        filterUrlMappings.add(FilterMapping.ofPatterns(urlPatterns));
        return this;
    }

    public FilterRegistrationBuilder withAdditionalMappingForServletNames(EnumSet<DispatcherType> dispatcherTypes,
                                                                  boolean isMatchAfter, String... servletNames) {
        filterServletNamesMappings.add(FilterMapping.of(dispatcherTypes, isMatchAfter, servletNames));
        return this;
    }

    public FilterRegistrationBuilder withAdditionalMappingForServletNames(String... urlPatterns) {
        filterServletNamesMappings.add(FilterMapping.ofPatterns(urlPatterns));
        return this;
    }

    /**
     * The filter is initialized here, before the container sees it. A ServletException is rethrown
     * as an unchecked exception that names the filter. Per the Servlet API, addFilter returns null
     * when a filter with this name is already registered.
     */
    @Override
    protected FilterRegistration.Dynamic create() {
        Filter filter = servletRegistrationManager.createFilter(appCtx, className);
        try {
            filter.init(servletConfigFactory.createFilterConfig(name, servletCtx, initParams));
        } catch (ServletException e) {
            throw new RuntimeException(String.format("An error occurred while initializing '%s' filter", name), e);
        }
        return servletCtx.addFilter(name, filter);
    }

    @Override
    protected void checkParams() {
        super.checkParams();
        if (filterUrlMappings.isEmpty() && filterServletNamesMappings.isEmpty()) {
            throw new IllegalArgumentException("Filter mappings are not set");
        }
    }

    /**
     * URL-pattern mappings are added before servlet-name mappings, and each list keeps its
     * insertion order.
     */
    @Override
    protected void configure(FilterRegistration.Dynamic registration) {
        registration.setAsyncSupported(asyncSupported);

        for (FilterMapping mapping : filterUrlMappings) {
            registration.addMappingForUrlPatterns(mapping.dispatcherTypes, mapping.isMatchAfter, mapping.patterns);
        }
        for (FilterMapping mapping : filterServletNamesMappings) {
            registration.addMappingForServletNames(mapping.dispatcherTypes, mapping.isMatchAfter, mapping.patterns);
        }
    }

    /**
     * Holds the arguments of one mapping call; patterns holds URL patterns or servlet names,
     * depending on which list the entry sits in.
     */
    private static class FilterMapping {
        EnumSet<DispatcherType> dispatcherTypes;
        boolean isMatchAfter;
        String[] patterns;

        public FilterMapping(EnumSet<DispatcherType> dispatcherTypes, boolean isMatchAfter, String... patterns) {
            this.dispatcherTypes = dispatcherTypes;
            this.isMatchAfter = isMatchAfter;
            this.patterns = patterns;
        }

        /**
         * Rejects a null or empty pattern array with IllegalArgumentException when the with-method
         * is called, not later at register.
         */
        static FilterMapping of(EnumSet<DispatcherType> dispatcherTypes,
                                       boolean isMatchAfter, String... patterns) {
            if (ArrayUtils.isEmpty(patterns)) {
                throw new IllegalArgumentException("Mappings for URL patterns are empty");
            }
            return new FilterMapping(dispatcherTypes, isMatchAfter, patterns);
        }

        static FilterMapping ofPatterns(String... patterns) {
            return of(EnumSet.of(DispatcherType.REQUEST), false, patterns);
        }
    }
}
