/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

/** Controls a started background task. */
public interface BackgroundTaskHandler<V> {

    void execute();

    boolean cancel();

    V getResult();

    boolean isDone();

    boolean isCancelled();

    boolean isAlive();
}
