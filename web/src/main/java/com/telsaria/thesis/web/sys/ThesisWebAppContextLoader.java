/*
 * Initializes ConfigPropertiesContext for the "web" block with the servlet context, before the
 * standard web application context startup runs.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.web.sys.WebAppContextLoader;
import com.telsaria.thesis.core.sys.ConfigPropertiesContext;

import javax.servlet.ServletContextEvent;

public class ThesisWebAppContextLoader extends WebAppContextLoader {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ConfigPropertiesContext.initialize("web", event.getServletContext());
        super.contextInitialized(event);
    }
}
