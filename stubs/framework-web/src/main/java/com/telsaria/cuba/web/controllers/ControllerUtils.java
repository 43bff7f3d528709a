/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.controllers;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.web.sys.RequestContextHolder;

import javax.servlet.http.HttpServletRequest;

/** URLs of the web application and its controllers, as the current request sees them. */
public final class ControllerUtils {

    private static final String DISPATCHER = "dispatch";

    private ControllerUtils() {
    }

    /** The request's location up to the path, without query parameters; ends with "/". */
    public static String getLocationWithoutParams() {
        HttpServletRequest request = RequestContextHolder.getRequest();
        if (request != null) {
            String url = request.getRequestURL().toString();
            String base = url.substring(0, url.indexOf(request.getContextPath(), url.indexOf("//") + 2) + request.getContextPath().length());
            return base.endsWith("/") ? base : base + "/";
        }
        GlobalConfig config = ((Configuration) AppBeans.get(Configuration.NAME)).getConfig(GlobalConfig.class);
        return "http://" + config.getWebHostName() + ":" + config.getWebPort() + "/" + config.getWebContextName() + "/";
    }

    /** The URL of a controller of the dispatcher servlet, e.g. "/dispatch/" + mapping. */
    public static String getControllerURL(String mapping) {
        String location = getLocationWithoutParams();
        return location + DISPATCHER + (mapping.startsWith("/") ? mapping : "/" + mapping);
    }

    public static String getWebControllerURL(String mapping) {
        return getControllerURL(mapping);
    }
}
