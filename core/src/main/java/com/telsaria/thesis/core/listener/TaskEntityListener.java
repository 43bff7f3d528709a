/*
 * Keeps derived data on a Task current whenever it is inserted or updated; inserts go through the
 * same path as updates. A change to the name or number rebuilds the description, and a changed
 * planned finish time updates the task's assignments. A move to the finished state removes the
 * task's reminders. Every save also rewrites the TaskGroupTask rows that point at the task.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.TaskMigrationWorker;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroupTask;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_TaskEntityListener")
public class TaskEntityListener implements BeforeUpdateEntityListener<Task>,
                                           BeforeInsertEntityListener<Task> {

    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected Persistence persistence;
    @Inject
    protected TaskWorker taskWorker;
    @Inject
    protected TaskMigrationWorker migrationWorker;

    @Override
    public void onBeforeUpdate(Task task, EntityManager em) {
        final Set<String> fields = persistenceTools.getDirtyFields(task);
        // The description is the name plus the bracketed number, each part left out when blank:
        // name "Report" and num "12" give "Report [12]", a blank name gives " [12]" with a leading
        // space, and both blank give "".
        if (fields.contains("taskName") || fields.contains("num")) {
            task.setDescription((StringUtils.isNotBlank(task.getTaskName()) ? task.getTaskName() : "")
                    + (StringUtils.isNotBlank(task.getNum()) ? " [" + task.getNum() + "]" : ""));
        }

        if (fields.contains("finishDateTimePlan")) {
            migrationWorker.updateAssignmentsForTask(task);
        }

        // Reminders are removed only when the state changed in this save and equals exactly
        // ",Finished,".
        if (fields.contains("state") && ",Finished,".equals(task.getState())) {
            taskWorker.removeReminders(task.getId());
        }

        syncTaskGroupTask(task);
    }

    @Override
    public void onBeforeInsert(Task task, EntityManager em) {
        onBeforeUpdate(task, em);
    }

    /**
     * Runs on every save, whether or not fields are dirty. Each linked TaskGroupTask first gets
     * this in-memory task instance, so syncWithTask sees values not yet flushed. It is then merged
     * through the entity manager from persistence, not the one passed to the listener.
     */
    protected void syncTaskGroupTask(Task task) {
        EntityManager entityManager = persistence.getEntityManager();

        List<TaskGroupTask> taskGroupTasks = entityManager.createQuery("select tgt from tm$TaskGroupTask tgt " +
                "   where tgt.task.id = :task", TaskGroupTask.class)
                .setParameter("task", task)
                .getResultList();

        for (TaskGroupTask tgt : taskGroupTasks) {
            tgt.setTask(task);
            tgt.syncWithTask();

            entityManager.merge(tgt);
        }
    }
}
