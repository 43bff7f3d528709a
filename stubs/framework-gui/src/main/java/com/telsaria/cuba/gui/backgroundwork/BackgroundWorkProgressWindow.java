/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.backgroundwork;

import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;

/** A "please wait" window showing the progress a background task publishes (of a total). */
public class BackgroundWorkProgressWindow<T extends Number, V> extends AbstractWindow {

    /**
     * This stub opens no window and ignores every argument but the task, which it only starts
     * through the background worker; the framework shows a progress window.
     */
    public static <T extends Number, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task, String title,
                                                                      String message, Number total,
                                                                      boolean cancelAllowed, boolean percentProgress) {
        BackgroundTaskHandler<V> handler = AppConfig.getBackgroundWorker().handle(task);
        handler.execute();
        return handler;
    }

    public static <T extends Number, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task, String title,
                                                                      String message, Number total,
                                                                      boolean cancelAllowed) {
        return show(task, title, message, total, cancelAllowed, false);
    }

    public static <T extends Number, V> BackgroundTaskHandler<V> show(BackgroundTask<T, V> task, String title,
                                                                      String message, Number total) {
        return show(task, title, message, total, false, false);
    }
}
