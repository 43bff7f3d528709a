/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.sys.AppContext;

/** Identity of this middleware server: {@code <cuba.webHostName>:<cuba.webPort>/<cuba.webContextName>}. */
@org.springframework.stereotype.Component("cuba_ServerInfo")
public class ServerInfo {

    public String getServerId() {
        return value("cuba.webHostName", "localhost") + ":" + value("cuba.webPort", "8080") + "/"
                + value("cuba.webContextName", "app-core");
    }

    private static String value(String name, String defaultValue) {
        String value = AppContext.getProperty(name);
        return value != null ? value : defaultValue;
    }
}
