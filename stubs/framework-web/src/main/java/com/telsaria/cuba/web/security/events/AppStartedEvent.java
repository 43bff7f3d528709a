/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security.events;

import com.telsaria.cuba.web.App;

import org.springframework.context.ApplicationEvent;

/** Published when the App of a new Vaadin session has started, before its first window; listeners may log in. */
public class AppStartedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public AppStartedEvent(App app) {
        super(app);
    }

    public App getApp() {
        return (App) getSource();
    }
}
