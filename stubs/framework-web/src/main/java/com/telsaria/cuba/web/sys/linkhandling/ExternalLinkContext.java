/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys.linkhandling;

import com.telsaria.cuba.web.App;

import java.util.Map;

/** An external link being handled: its request parameters, action and the App. */
public class ExternalLinkContext {

    protected final Map<String, String> requestParams;
    protected final String action;
    protected final App app;

    public ExternalLinkContext(Map<String, String> requestParams, String action, App app) {
        this.requestParams = requestParams;
        this.action = action;
        this.app = app;
    }

    public Map<String, String> getRequestParams() {
        return requestParams;
    }

    public String getAction() {
        return action;
    }

    public App getApp() {
        return app;
    }
}
