package com.telsaria.thesis.web.ui.common.datasources;

import java.util.Collection;

/**
 * Listener for collection datasources
 * @param <T> - type of work with
 */
public interface AsyncValueListener<T> {
    /**
     * Fires when async load successfully completes
     * @param result of load
     */
    void entitiesLoaded(Collection<T> result);

    /**
     * Fires when async load start
     */
    default void startAsyncLoad() {
        // do nothing
    }

    /**
     * Fires when async load was canceled
     */
    default void cancelAsyncLoad() {
        // do nothing
    }

}
