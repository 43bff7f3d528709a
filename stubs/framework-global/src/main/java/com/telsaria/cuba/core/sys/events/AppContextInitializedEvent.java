/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.events;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

/** Published when the application context has been initialized (its beans created). */
public class AppContextInitializedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public AppContextInitializedEvent(ApplicationContext source) {
        super(source);
    }

    public ApplicationContext getApplicationContext() {
        return (ApplicationContext) getSource();
    }
}
