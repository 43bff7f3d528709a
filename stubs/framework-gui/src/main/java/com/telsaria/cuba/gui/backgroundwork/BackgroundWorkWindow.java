/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.backgroundwork;

import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;

/** A modal "please wait" window over a running background task, which the user may cancel. */
public class BackgroundWorkWindow<T, V> extends AbstractWindow {

    protected BackgroundTaskHandler<V> taskHandler;
    protected boolean cancelAllowed;

    /** Starts the task; the window stays until the task ends. */
    public static <T, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task, String title, String message,
                                                       boolean cancelAllowed) {
        BackgroundTaskHandler<V> handler = AppConfig.getBackgroundWorker().handle(task);
        handler.execute();
        return handler;
    }

    public static <T, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task, boolean cancelAllowed) {
        return show(task, null, null, cancelAllowed);
    }

    public static <T, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task) {
        return show(task, null, null, false);
    }

    public void cancel() {
        if (taskHandler != null) {
            taskHandler.cancel();
        }
    }
}
