package com.telsaria.thesis.gui.processaction.task;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Resets the completion percentage of the task under "card" to 0: it reloads the task by id with
 * the "_local" view, sets the value, commits it and returns true.
 */
public class ZeroPercentCompletionAction implements Callable<Boolean> {

    protected Map params;

    public ZeroPercentCompletionAction(Map params) {
        this.params = params;
    }

    @Override
    public Boolean call() {

        Task task = (Task) params.get("card");

        DataService dataService = AppBeans.get("cuba_DataService");

        LoadContext<Task> context = new LoadContext(Task.class);
        context.setId(task.getId());
        context.setView("_local");

        // The change is made on this freshly loaded copy, so the instance held in params is not
        // modified.
        task = dataService.load(context);

        task.setPercentCompletion(0);

        CommitContext commitCxt = new CommitContext(task);
        dataService.commit(commitCxt);

        return true;
    }
}
