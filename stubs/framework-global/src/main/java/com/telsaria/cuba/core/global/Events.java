/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import org.springframework.context.ApplicationEvent;

/** Publishes application events to the listeners in the Spring context. */
public interface Events {

    String NAME = "cuba_Events";

    void publish(ApplicationEvent event);
}
