/*
 * Prototype-scoped builder that creates a servlet from a class name and initializes it with a
 * config facade. It then adds the servlet to the ServletContext and applies the mappings, async
 * support and load-on-startup order. The optional run-as role, multipart and security settings are
 * applied too. register fails unless at least one URL mapping was given.
 */
package com.telsaria.thesis.core.sys.servlets;

import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ServletRegistrationBuilder.NAME)
@Scope("prototype")
public class ServletRegistrationBuilder extends AbstractRegistrationBuilder<ServletRegistration.Dynamic, ServletRegistrationBuilder> {
    public static final String NAME = "thesis_ServletRegistrationBuilder";

    protected String[] servletMappings;
    /**
     * Negative by default. Under the Servlet API a negative value lets the container load the
     * servlet whenever it chooses, while zero or more asks for loading at startup, in ascending
     * order.
     */
    protected int loadOnStartup = -1;
    protected String roleName;
    protected MultipartConfigElement multipartConfigElement;
    protected ServletSecurityElement servletSecurityElement;

    private final Logger log = LoggerFactory.getLogger(ServletRegistrationBuilder.class);

    public ServletRegistrationBuilder() {
    }

    public ServletRegistrationBuilder(ApplicationContext appCtx, ServletContext servletCtx) {
        super(appCtx, servletCtx);
    }

    /**
     * A null or empty array is ignored and keeps any earlier mappings; a non-empty array replaces
     * them.
     */
    public ServletRegistrationBuilder withServletMappings(String... servletMappings) {
        if (ArrayUtils.isNotEmpty(servletMappings)) {
            this.servletMappings = servletMappings;
        }
        return this;
    }

    public ServletRegistrationBuilder withLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
        return this;
    }

    public ServletRegistrationBuilder withRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public ServletRegistrationBuilder setMultipartConfigElement(MultipartConfigElement multipartConfigElement) {
        this.multipartConfigElement = multipartConfigElement;
        return this;
    }

    public ServletRegistrationBuilder withServletSecurityElement(ServletSecurityElement servletSecurityElement) {
        this.servletSecurityElement = servletSecurityElement;
        return this;
    }

    @Override
    protected void checkParams() {
        super.checkParams();
        if (ArrayUtils.isEmpty(servletMappings)) {
            throw new IllegalArgumentException("Servlet mappings are not set");
        }
    }

    /**
     * The servlet is initialized here, before it is added. A ServletException is rethrown
     * unchecked with the servlet name. Per the Servlet API, addServlet returns null when the name
     * is already taken.
     */
    @Override
    protected ServletRegistration.Dynamic create() {
        Servlet servlet = servletRegistrationManager.createServlet(appCtx, className);
        try {
            servlet.init(servletConfigFactory.createServletConfig(name, servletCtx, initParams));
        } catch (ServletException e) {
            throw new RuntimeException(String.format("An error occurred while initializing '%s' servlet", name), e);
        }
        return servletCtx.addServlet(name, servlet);
    }

    @Override
    protected void configure(ServletRegistration.Dynamic servletRegistration) {
        // Per the Servlet API, addMapping returns the patterns already mapped to another servlet,
        // and when that set is non-empty none of the given patterns are added. The warning logs
        // the whole requested array.
        Set<String> alreadyRegisteredMappings = servletRegistration.addMapping(servletMappings);
        if (CollectionUtils.isNotEmpty(alreadyRegisteredMappings)) {
            log.warn("Ignore mappings for {} servlet cause"
                    + " mappings '{}' are already mapped to a different servlet",
                    name, servletMappings);
        }

        servletRegistration.setAsyncSupported(asyncSupported);
        servletRegistration.setLoadOnStartup(loadOnStartup);

        // The optional settings are applied only when they are set; a blank role name is skipped.
        if (StringUtils.isNotBlank(roleName)) {
            servletRegistration.setRunAsRole(roleName);
        }
        if (multipartConfigElement != null) {
            servletRegistration.setMultipartConfig(multipartConfigElement);
        }
        if (servletSecurityElement != null) {
            servletRegistration.setServletSecurity(servletSecurityElement);
        }
    }
}
