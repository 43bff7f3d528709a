/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

/** Receives the messages of one class that other cluster nodes send. */
public interface ClusterListener<T> {

    void receive(T message);

    byte[] getState();

    void setState(byte[] state);
}
