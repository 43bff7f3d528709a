/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;

import javax.inject.Inject;

/** Events published through the application context. */
@org.springframework.stereotype.Component(Events.NAME)
public class EventsImpl implements Events {

    @Inject
    protected ApplicationEventPublisher publisher;

    @Override
    public void publish(ApplicationEvent event) {
        publisher.publishEvent(event);
    }
}
