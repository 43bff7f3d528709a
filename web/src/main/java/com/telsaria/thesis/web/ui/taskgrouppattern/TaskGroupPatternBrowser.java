/*
 * Lists task group templates and wires the screen's actions. A create button starts a new
 * template, the table gets remove and template-edit actions, and a createTaskGroup action turns
 * the selected template into a new task group. Each selection change checks whether removal is
 * allowed, using a TaskGroupAccessData prototype built for the selected item. The role check runs
 * last, after all actions exist, so users outside the task_creator role lose the create button,
 * remove and createTaskGroup whatever permissions enabled earlier.
 */
package com.telsaria.thesis.web.ui.taskgrouppattern;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.taskgroup.CreateTaskGroup;
import com.telsaria.thesis.web.ui.taskgroup.TaskGroupAccessData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class TaskGroupPatternBrowser extends AbstractLookup {

    @Inject
    protected CollectionDatasource<TaskGroup, UUID> taskGroupPatternsDs;

    @Inject
    protected Table table;

    @Inject
    protected Button create;

    @Inject
    protected UserSession userSession;

    @Inject
    protected Security security;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected DataService dataService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The create button is only configured when it is present in the layout. Its visibility
        // follows the create permission on the table datasource's entity, and CreateTaskGroup
        // receives the template flag and the pattern datasource as screen parameters.
        if (create != null) {
            create.setVisible(security.isEntityOpPermitted(table.getDatasource().getMetaClass(), EntityOp.CREATE));
            HashMap<String, Object> paramsTaskGroup = new HashMap<>();
            paramsTaskGroup.put("template", true);
            paramsTaskGroup.put("collectionDatasource", taskGroupPatternsDs);
            create.setAction(new CreateTaskGroup(true,
                    getMessage("createNew"),
                    TaskGroupType.TASK_GROUP.getId(), paramsTaskGroup));
        }

        table.addAction(new RemoveAction(table));

        EditAction editAction = new EditAction(table);
        // Edit opens the template editor rather than the default one, with template set to true in
        // its parameters.
        editAction.setWindowId("tm$TaskGroupTemplate.edit");

        Map<String, Object> param = new HashMap<>();
        param.put("template", true);
        editAction.setWindowParams(param);
        table.addAction(editAction);

        // Builds a new task group from the selected template: the service clones it, the clone is
        // adjusted, and it opens in the current tab for editing.
        table.addAction(new AbstractAction("createTaskGroup") {

            @Override
            public void actionPerform(Component component) {
                TaskGroup taskGroupPattern = taskGroupPatternsDs.getItem();

                // With no row selected the action only shows a notice and opens nothing.
                if (taskGroupPattern == null) {
                    showNotification(getMessage("selectTaskGroupPattern.msg"), NotificationType.HUMANIZED);
                    return;
                }
                TaskGroup newTaskGroup = taskmanService.cloneTaskGroup(taskGroupPattern, true);

                List<TaskGroupTask> taskGroupTasks = newTaskGroup.getTaskGroupTasks();

                // Any task with a null or zero duration has its finish date cleared. Tasks with a
                // positive duration keep whatever finish date the clone gave them.
                for (TaskGroupTask taskGroupTask : taskGroupTasks) {
                    // tasks without a duration get no finish date
                    if (taskGroupTask.getDuration() == null || taskGroupTask.getDuration() == 0)
                        taskGroupTask.setFinishDate(null);
                }

                HashMap<String, Object> paramsTaskGroup = new HashMap<>();
                paramsTaskGroup.put("taskGroupCreated", true);

                openEditor("tm$TaskGroup.edit", newTaskGroup, WindowManager.OpenType.THIS_TAB, paramsTaskGroup);
            }

            @Override
            public String getCaption() {
                return getMessage("actions.createTaskGroup");
            }

            @Override
            public boolean isEnabled() {
                // The action is enabled only while the user may create TaskGroup entities,
                // whatever is selected.
                return security.isEntityOpPermitted(metadata.getClass(TaskGroup.class), EntityOp.CREATE);
            }
        });

      // On each selection change the remove action is enabled only when the access data built for
      // the new item reports that the current user may create tasks.
      taskGroupPatternsDs.addItemChangeListener(e -> {
            TaskGroupAccessData accessData = (TaskGroupAccessData) AppBeans.getPrototype("thesis_TaskGroupAccessData",
                    new Object[]{Collections.singletonMap("ITEM", e.getItem())});
            Boolean isEnabled = accessData.isCurrentUserCreateTask() && table.getAction("remove") !=null;
            table.getAction("remove").setEnabled(isEnabled);

        });

        // Runs after the listener and all actions are registered, so the hidden state applies to
        // actions that already exist. Edit stays visible for every user.
        if (!userSessionTools.isSessionUserInRole(userSession, "task_creator")) {
            if (create != null)
                create.setVisible(false);

            if (table.getAction("remove") != null)
                table.getAction("remove").setVisible(false);

            if (table.getAction("createTaskGroup") != null)
                table.getAction("createTaskGroup").setVisible(false);
        }
    }
}
