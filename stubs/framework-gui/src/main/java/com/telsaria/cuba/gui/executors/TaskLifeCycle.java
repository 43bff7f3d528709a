/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

import java.util.Map;

/** What a running background task sees: whether it was interrupted, and a way to report progress. */
public interface TaskLifeCycle<V> {

    @SuppressWarnings("unchecked")
    void publish(V... changes) throws InterruptedException;

    boolean isInterrupted();

    boolean isCancelled();

    Map<String, Object> getParams();
}
