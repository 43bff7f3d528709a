package com.telsaria.thesis.web.ui.common.importDialog;

import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkProgressWindow;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;
import com.telsaria.thesis.core.global.ProgressInfo;

/**
 * The progress window of an import: runs the task like the framework's progress window and
 * keeps the import's current {@link ProgressInfo} (the row being parsed, the error) as the task
 * hands it on.
 */
public class ExtBackgroundWorkProgressWindow {

    protected volatile ProgressInfo progressInfo;
    protected BackgroundTaskHandler<?> taskHandler;

    public <T extends Number, V> void show(BackgroundTask<T, V> task, String title, String message, Number total,
                                           boolean cancelAllowed, boolean percentProgress, boolean showProgressInfo) {
        taskHandler = BackgroundWorkProgressWindow.show(task, title, message, total, cancelAllowed, percentProgress);
    }

    public void setProgressInfo(ProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }
}
