/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.remoting;

import com.telsaria.cuba.core.sys.AppContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The servlet that serves the middleware's services to the other tiers (mapped to /remoting/*): a
 * dispatcher over a child context of the middleware's, built from the files the property
 * "cuba.remotingSpringContextConfig" lists (HTTP invoker exporters of the services).
 */
public class RemotingServlet extends DispatcherServlet {

    private static final long serialVersionUID = 1L;

    public RemotingServlet() {
        setPublishContext(false);
    }

    @Override
    public String getContextConfigLocation() {
        String config = AppContext.getProperty("cuba.remotingSpringContextConfig");
        return config != null ? config : super.getContextConfigLocation();
    }
}
