/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.events;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

/** Published when the application context has started (AppContext.isStarted() is true). */
public class AppContextStartedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public AppContextStartedEvent(ApplicationContext source) {
        super(source);
    }

    public ApplicationContext getApplicationContext() {
        return (ApplicationContext) getSource();
    }
}
