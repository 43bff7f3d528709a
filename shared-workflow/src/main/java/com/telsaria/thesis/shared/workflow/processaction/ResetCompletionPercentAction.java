/*
 * Process action that sets a task's completion percentage back to zero. It reloads the task by the
 * id of the card in params, using the _local view, so the change is made on a freshly loaded copy
 * rather than the passed instance, and then commits it.
 */
package com.telsaria.thesis.shared.workflow.processaction;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;
import java.util.concurrent.Callable;

public class ResetCompletionPercentAction implements Callable<Boolean> {

    protected Map params;

    public ResetCompletionPercentAction(Map params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        Task task = (Task) params.get("card");
        DataManager dataManager = AppBeans.get(DataManager.NAME);
        LoadContext<Task> context = new LoadContext<>(Task.class);
        context.setId(task.getId());
        context.setView("_local");
        task = dataManager.load(context);
        if (task != null) {
            task.setPercentCompletion(0);
            CommitContext commitCxt = new CommitContext(task);
            dataManager.commit(commitCxt);
        }
        // Returns true even when the task no longer exists and nothing was committed.
        return true;
    }
}
