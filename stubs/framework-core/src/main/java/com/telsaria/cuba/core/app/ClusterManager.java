/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A cluster of this one node: it is the master, and a message sent goes to the other nodes, of which
 * there are none. The listeners are kept so that {@link #receive} hands them what a transport brings.
 */
@org.springframework.stereotype.Component(ClusterManagerAPI.NAME)
public class ClusterManager implements ClusterManagerAPI {

    private final Map<String, List<ClusterListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void send(Serializable message) {
    }

    @Override
    public <T extends Serializable> void addListener(Class<T> messageClass, ClusterListener<T> listener) {
        listeners.computeIfAbsent(messageClass.getName(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public <T extends Serializable> void removeListener(Class<T> messageClass, ClusterListener<T> listener) {
        List<ClusterListener> list = listeners.get(messageClass.getName());
        if (list != null)
            list.remove(listener);
    }

    /** Hands a message that came from another node to the listeners of its class. */
    @SuppressWarnings("unchecked")
    public void receive(Serializable message) {
        List<ClusterListener> list = listeners.get(message.getClass().getName());
        if (list != null) {
            for (ClusterListener listener : list)
                listener.receive(message);
        }
    }

    @Override
    public boolean isMaster() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }
}
