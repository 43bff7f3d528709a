/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import java.io.Serializable;

/** Messages between the nodes of a cluster. */
public interface ClusterManagerAPI {

    String NAME = "cuba_ClusterManager";

    /** Sends the message to the other nodes (not to this one). */
    void send(Serializable message);

    <T extends Serializable> void addListener(Class<T> messageClass, ClusterListener<T> listener);

    <T extends Serializable> void removeListener(Class<T> messageClass, ClusterListener<T> listener);

    /** Whether this node is the master one (the one that runs singleton jobs). */
    boolean isMaster();

    boolean isStarted();
}
