/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

/** Runs background tasks of the current UI. */
public interface BackgroundWorker {

    String NAME = "cuba_BackgroundWorker";

    <T, V> BackgroundTaskHandler<V> handle(BackgroundTask<T, V> task);

    /** Fails when the caller may not touch the UI; the stand-in checks nothing. */
    default void checkUIAccess() {
    }

    /** The accessor of the current UI for code of a background task; without a UI to lock it runs the code at once. */
    default UIAccessor getUIAccessor() {
        return new UIAccessor() {
            @Override
            public void access(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void accessSynchronously(Runnable runnable) {
                runnable.run();
            }
        };
    }
}
