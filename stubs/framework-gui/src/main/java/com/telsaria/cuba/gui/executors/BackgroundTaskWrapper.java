/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

import com.telsaria.cuba.core.global.AppBeans;

/** Runs one background task again and again: a restart cancels the running execution and starts a new one. */
public class BackgroundTaskWrapper<T, V> {

    protected final BackgroundTask<T, V> task;
    protected BackgroundTaskHandler<V> taskHandler;

    public BackgroundTaskWrapper(BackgroundTask<T, V> task) {
        this.task = task;
    }

    public void restart() {
        cancel();
        BackgroundWorker backgroundWorker = AppBeans.get(BackgroundWorker.NAME);
        taskHandler = backgroundWorker.handle(task);
        taskHandler.execute();
    }

    public void cancel() {
        if (taskHandler != null) {
            taskHandler.cancel();
            taskHandler = null;
        }
    }
}
