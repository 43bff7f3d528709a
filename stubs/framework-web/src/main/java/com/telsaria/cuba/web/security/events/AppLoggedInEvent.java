/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.security.events;

import com.telsaria.cuba.web.App;

import org.springframework.context.ApplicationEvent;

/** Published when a user of an App has logged in and the main window is shown. */
public class AppLoggedInEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public AppLoggedInEvent(App app) {
        super(app);
    }

    public App getApp() {
        return (App) getSource();
    }
}
