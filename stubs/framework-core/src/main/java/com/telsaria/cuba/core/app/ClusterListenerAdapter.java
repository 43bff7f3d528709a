/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

/** A {@link ClusterListener} that has no state to share. */
public abstract class ClusterListenerAdapter<T> implements ClusterListener<T> {

    @Override
    public byte[] getState() {
        return new byte[0];
    }

    @Override
    public void setState(byte[] state) {
    }
}
