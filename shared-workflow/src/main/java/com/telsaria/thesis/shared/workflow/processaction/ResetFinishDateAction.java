/*
 * Process action that clears a task's actual finish date and time. The card in params supplies
 * only the id; the task is reloaded with the _local view and the cleared value is committed
 * through DataManager.
 */
package com.telsaria.thesis.shared.workflow.processaction;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.entity.Task;

import java.util.Map;
import java.util.concurrent.Callable;

public class ResetFinishDateAction implements Callable<Boolean> {

    protected Map params;

    public ResetFinishDateAction(Map params) {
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
        // A task missing from storage is skipped without error, and the action still reports true.
        if (task != null) {
            task.setFinishDateTimeFact(null);
            CommitContext commitCxt = new CommitContext(task);
            dataManager.commit(commitCxt);
        }
        return true;
    }
}
