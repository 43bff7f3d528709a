/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.bali.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Listeners by event type: subscribe, unsubscribe, publish. */
public class EventHub {

    protected final Map<Class<?>, List<Consumer<?>>> listeners = new LinkedHashMap<>();

    public <E> Subscription subscribe(Class<E> eventType, Consumer<E> listener) {
        listeners.computeIfAbsent(eventType, k -> new ArrayList<>()).add(listener);
        return () -> unsubscribe(eventType, listener);
    }

    public <E> boolean unsubscribe(Class<E> eventType, Consumer<E> listener) {
        List<Consumer<?>> list = listeners.get(eventType);
        return list != null && list.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public <E> void publish(Class<E> eventType, E event) {
        List<Consumer<?>> list = listeners.get(eventType);
        if (list != null) {
            for (Consumer<?> l : new ArrayList<>(list)) {
                ((Consumer<E>) l).accept(event);
            }
        }
    }
}
