/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.sys.AppContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web tier's Spring MVC servlet (the project's REST controllers): its context is made from the files
 * the property "cuba.dispatcherSpringContextConfig" lists, with the application context as parent.
 */
public class CubaDispatcherServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;

    public static final String SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";

    public CubaDispatcherServlet() {
        String config = AppContext.getProperty(SPRING_CONTEXT_CONFIG);
        if (StringUtils.isNotBlank(config)) {
            setContextConfigLocation(config);
        }
    }

    @Override
    protected void postProcessWebApplicationContext(ConfigurableWebApplicationContext wac) {
        if (wac.getParent() == null && AppContext.getApplicationContext() != null) {
            wac.setParent(AppContext.getApplicationContext());
        }
    }
}
