/*
 * Stops a process step while the task still has unfinished subtasks: when the
 * check-not-completed-subtasks setting is on, it asks the task service about the task under
 * "card". If any subtask is unfinished, it shows a warning and returns false; otherwise it returns
 * true.
 */
package com.telsaria.thesis.gui.processaction.task;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;

public class CheckSubTasksAction implements Callable {
    public Map<String, Object> params;

    @Inject
    protected Configuration configuration;

    public CheckSubTasksAction(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        ThesisConfig config = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
        // With the setting off, the subtask check is skipped and the step is always allowed.
        if (config.getCheckNotCompletedSubTasks()) {
            Task task = (Task) params.get("card");
            TaskmanService ts = AppBeans.get(TaskmanService.class);
            boolean taskHasUnfinishedSubTasks = ts.isTaskHasUnfinishedSubTasks(task);
            if (taskHasUnfinishedSubTasks) {
                WindowManagerProvider wmp = AppBeans.get("cuba_WindowManagerProvider");
                wmp.get().showNotification(AppBeans.get(Messages.class).getMessage(getClass(), "notFinishedSubTasksExists"), Frame.NotificationType.WARNING);
                // False tells the caller to halt the step; the warning text is looked up under
                // this class's message key.
                return false;
            }
        }
        return true;
    }
}
