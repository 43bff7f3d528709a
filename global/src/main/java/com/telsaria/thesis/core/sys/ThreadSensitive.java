/*
 * Two contracts: Distributor stores, looks up and clears per-thread values by string key, and
 * ContextCleaner is an empty marker.
 */
package com.telsaria.thesis.core.sys;

import javax.annotation.Nullable;

public interface ThreadSensitive {

    interface Distributor {

        void clearThreadLocals();

        boolean containsThreadLocal(String key);

        void storeThreadLocal(String  key, Object value);

        @Nullable
        Object getThreadLocal(String  key);
    }

    interface ContextCleaner {

    }
}
