/*
 * Provides a lookup screen that lists task groups in a table and attaches create, edit, remove,
 * save-as-template and print actions to it, all wired up in init. The table's own create action
 * and the create popup share one CreateTaskGroup from createCreateTaskGroupAction. The popup also
 * offers creation from a template chosen in a lookup dialog and creation from an MPP import
 * dialog. Every path that opens the task group editor hooks its close to taskGroupsDs.refresh(),
 * so the list reloads after editing. SaveAsTemplateAction reloads the selected group, clones it,
 * fills each cloned task from its linked task through copyFieldsOfExistingTask, and opens the
 * clone as a template.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.ThesisReportService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.app.core.lookup.SimpleLookup;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.common.ReportHidingHelperBean;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;

public class TaskGroupBrowser extends AbstractLookup {
    @Inject
    protected Table<TaskGroup> taskGroupsTable;
    @Inject
    protected PopupButton create;
    @Inject
    protected DataService dataService;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected UserSession userSession;
    @Inject
    protected Security security;
    @Inject
    protected SecurityTools securityTools;
    @Inject
    protected ReportHidingHelperBean reportHidingHelperBean;
    @Inject
    protected ThesisReportService thesisReportService;

    @Inject
    protected CollectionDatasource<TaskGroup, UUID> taskGroupsDs;

    @Named("print")
    PopupButton printButton;

    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        taskGroupsTable.addAction(new SaveAsTemplateAction("saveAsTemplate"));

        // The null check lets the screen work when no create popup is injected. Otherwise the
        // popup is disabled unless the user may CREATE the datasource's entity, and this is
        // decided once, here in init.
        if (create != null) {
            create.setEnabled(security.isEntityOpPermitted(
                    taskGroupsDs.getMetaClass(), EntityOp.CREATE));
        }

        // The remove action is added before the listener below, which finds it by the id remove
        // and narrows when it is enabled.
        taskGroupsTable.addAction(new RemoveAction(taskGroupsTable));

        // Administrators get no listener, so only RemoveAction's own rules apply to them. For
        // other users the enabled state is recomputed each time the datasource's current item
        // changes to a non-null item.
        if (!userSessionTools.isSessionUserAdministrator(userSession) && taskGroupsDs != null) {
            taskGroupsDs.addItemChangeListener(e -> {
                if (e.getItem() != null) {
                    com.telsaria.cuba.security.entity.User currentUser =
                            userSession.getCurrentOrSubstitutedUser();
                    // Removal stays enabled only if every selected group was sub-created by the
                    // current or substituted user, or if isOtherUsersCanEdit allows it. For
                    // example, if two groups are selected and one was sub-created by another user,
                    // removeEnabled ends up false.
                    Iterator<TaskGroup> iterator = taskGroupsTable.getSelected().iterator();
                    boolean removeEnabled = true;
                    while (iterator.hasNext()) {
                        TaskGroup tg = iterator.next();
                        if (!userSessionTools.isCurrentUserAdministrator()
                                && !currentUser.equals(tg.getSubCreator())
                                && !isOtherUsersCanEdit(tg))
                            removeEnabled = false;
                    }
                    // If no action with the id remove is registered, the computed flag is dropped
                    // and nothing changes.
                    if (taskGroupsTable.getAction("remove") != null)
                        taskGroupsTable.getAction("remove").setEnabled(removeEnabled);
                }
            });
        }

         // Editing is overridden so that it acts only when exactly one row is selected, and it
         // then opens the datasource's current item. Groups of type TASK_GROUP get typeGroup=true
         // in the editor params.
         taskGroupsTable.addAction(new EditAction(taskGroupsTable) {
             @Override
             public void actionPerform(Component component) {
                 if (taskGroupsTable.getSelected().size() == 1) {
                     TaskGroup taskGroup = taskGroupsDs.getItem();
                     if (taskGroup == null)
                         return;
                     if (TaskGroupType.TASK_GROUP.equals(taskGroup.getTaskGroupType())) {
                         openTaskGroup(taskGroup, Collections.<String, Object>singletonMap("typeGroup", true));
                     } else {
                         openTaskGroup(taskGroup);
                     }
                 }
             }
         });

        final Map<String, Object> paramsTaskGroup = new HashMap<>();

        // Stored under collectionDatasource, the same key that TaskGroupHelper.openTaskGroupEditor
        // reads to refresh a list after a commit.
        paramsTaskGroup.put("collectionDatasource", taskGroupsDs);
        final CreateTaskGroup createTaskGroupAction = createCreateTaskGroupAction(paramsTaskGroup);
        // This table-level create action exists so that the table insert shortcut from
        // ClientConfig can start creation. Its caption comes from this screen's messages, while
        // both its action and its enabled state delegate to the shared CreateTaskGroup.
        taskGroupsTable.addAction(new AbstractAction("create") {
            {
                ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
                setShortcut(config.getTableInsertShortcut());
            }

            @Override
            public void actionPerform(Component component) {
                createTaskGroupAction.actionPerform(TaskGroupBrowser.this);    //strange way to support shortcuts
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Create");
            }

            @Override
            public boolean isEnabled() {
                return createTaskGroupAction.isEnabled();
            }
        });

        if (create != null) {
            create.addAction(createTaskGroupAction);
            //Action for create via pattern
            create.addAction(new AbstractAction("createFromPattern") {
                @Override
                public void actionPerform(Component component) {
                    SimpleLookup.LookupConfig lookupConfig = new SimpleLookup.LookupConfig() {
                        @Override
                        public String getEntity() {
                            return "tm$TaskGroup";
                        }

                        @Override
                        public SimpleLookup.ComponentType getComponentType() {
                            return SimpleLookup.ComponentType.TABLE;
                        }

                        @Override
                        public String getLookupTitle() {
                            return getMessage("createFromPatternTitle");
                        }

                        @Override
                        public String getQuery() {
                            return "select tg from tm$TaskGroup tg " +
                                    "   where tg.template = true order by tg.templateName";
                        }

                        @Override
                        public List<String> getColumns() {
                            List<String> columns = new ArrayList<>();
                            columns.add("templateName");
                            columns.add("typeTaskGroup");

                            return columns;
                        }
                    };
                    Map<String, Object> lookupParams = Collections.<String, Object>singletonMap("lookupConfig", lookupConfig);

                    openLookup("sys$SimpleLookup", new Lookup.Handler() {
                        @Override
                        public void handleLookup(Collection items) {
                            // An empty or null selection closes the lookup without creating
                            // anything.
                            if (org.apache.commons.collections4.CollectionUtils.isEmpty(items)) {
                                return;
                            }
                            // Only the first selected template is used, even if the lookup returns
                            // several.
                            TaskGroup taskGroupPattern = (TaskGroup) items.iterator().next();
                            if (taskGroupPattern != null) {

                                TaskGroup newTaskGroup =
                                        taskmanService.cloneTaskGroup(taskGroupPattern, true);

                                List<TaskGroupTask> taskGroupTasks = newTaskGroup.getTaskGroupTasks();
                                if (taskGroupTasks != null) {
                                    for (TaskGroupTask taskGroupTask : taskGroupTasks) {
                                        // Each cloned task whose duration is null or 0 has its
                                        // finish date cleared. For example, a task with duration 0
                                        // and a set finish date ends up with finishDate null.
                                        // Tasks with a positive duration keep their finish date.
                                        if (taskGroupTask.getDuration() == null || taskGroupTask.getDuration() == 0) {
                                            taskGroupTask.setFinishDate(null);
                                        }
                                    }
                                }

                                final Map<String, Object> paramsNewTaskGroup = new HashMap<>();

                                // taskGroupCreated=true is the same flag that
                                // TaskGroupHelper.openTaskGroupEditor puts into its params.
                                paramsNewTaskGroup.put("taskGroupCreated", true);

                                Window window = openEditor("tm$TaskGroup.edit", newTaskGroup, WindowManager.OpenType.THIS_TAB,
                                        paramsNewTaskGroup);

                                // The list is refreshed only when the editor reports commit.
                                // Closing the editor any other way leaves the table as it was.
                                window.addListener(actionId -> {
                                    if (actionId.equals("commit"))
                                        taskGroupsDs.refresh();
                                });
                            }
                        }
                    }, WindowManager.OpenType.DIALOG.setWidth(750f).setHeight(600f), lookupParams);
                }

                @Override
                public String getCaption() {
                    return getMessage("createFromPattern");
                }

                @Override
                public boolean isEnabled() {
                    // Evaluated on each call, so the item follows the user's current CREATE
                    // permission on the entity.
                    return security.isEntityOpPermitted(
                            taskGroupsDs.getMetaClass(), EntityOp.CREATE);
                }
            });

            //Action for create via import MPP
            create.addAction(new AbstractAction("createFromMPP") {
                @Override
                public void actionPerform(Component component) {
                    final Window window = openWindow("tm$ImportMPP", WindowManager.OpenType.DIALOG);
                    // The listener is attached only when the opened window is an ImportMPPDialog.
                    // Any other window result means the import produces nothing here.
                    if (window instanceof ImportMPPDialog) {
                        window.addListener(actionId -> {
                            // The dialog signals success with windowCommit, while the editor
                            // opened below signals it with commit.
                            if ("windowCommit".equals(actionId)) {
                                TaskGroup taskGroup = ((ImportMPPDialog) window).getTaskGroup();
                                // The creator is the session's logged-in user, and the sub-creator
                                // is the current or substituted user. The initiator is set only
                                // when the current user has the task_initiator role.
                                taskGroup.setCreator(AppBeans.get(UserSessionSource.class).getUserSession().getUser());

                                taskGroup.setSubCreator(userSession.getCurrentOrSubstitutedUser());

                                if (userSessionTools.isCurrentUserInRole("task_initiator"))
                                    taskGroup.setInitiator(userSession.getCurrentOrSubstitutedUser());

                                final Map<String, Object> paramsNewTaskGroup = new HashMap<>();
                                paramsNewTaskGroup.put("taskGroupCreated", true);
                                Window editor = openEditor("tm$TaskGroup.edit", taskGroup, WindowManager.OpenType.THIS_TAB,
                                        paramsNewTaskGroup);
                                editor.addListener(actionId1 -> {
                                    if (actionId1.equals("commit"))
                                        taskGroupsDs.refresh();
                                });
                            }
                        });
                    }
                }

                @Override
                public String getCaption() {
                    return getMessage("createFromMPP");
                }

                @Override
                public boolean isEnabled() {
                    return security.isEntityOpPermitted(
                            taskGroupsDs.getMetaClass(), EntityOp.CREATE);
                }
            });
        }

        // The report name is resolved from ThesisPrintManager's message pack and checked for
        // availability by that name.
        String reportName = messages.getMessage(ThesisPrintManager.class, "printTaskGroupReportName");

        // The print action is added only when the print button exists, the taskGroupReports
        // reports are not hidden, and the named report is available to the current user. If any
        // check fails, the button is left untouched.
        if (printButton != null &&
                !reportHidingHelperBean.isReportHidden("taskGroupReports") &&
                thesisReportService.isReportAvailableForCurrentUser(reportName)) {
            printButton.setDescription(getMessage("print"));
            printButton.addAction(new AbstractAction(getMessage("print")) {
                @Override
                public void actionPerform(Component component) {
                    // Printing needs a single selected group. With no single selection, the user
                    // gets a notification instead of a report.
                    TaskGroup taskGroup = taskGroupsTable.getSingleSelected();
                    if (taskGroup == null) {
                        showNotification(getMessage("selectTaskGroup.msg"), NotificationType.HUMANIZED);
                        return;
                    }
                    AppBeans.get(ThesisPrintManager.class)
                            .printReport(taskGroup, "printTaskGroupReportName");
                }
            });
            // The button is shown only if it holds at least one action. Right after the print
            // action is added this is true, so the button becomes visible.
            printButton.setVisible(CollectionUtils.isNotEmpty(printButton.getActions()));
        }
    }

    /**
     * Subclasses can override this factory to change the creation action. The action gets true,
     * the id newTaskGroup, the TASK_GROUP type id and the params map that carries the datasource.
     */
    protected CreateTaskGroup createCreateTaskGroupAction(Map<String, Object> params) {
        return new CreateTaskGroup(
                true,
                "newTaskGroup",
                TaskGroupType.TASK_GROUP.getId(),
                params);
    }

    /**
     * Passes typeGroup=true for groups of type TASK_GROUP and null params for every other type.
     */
    protected void openTaskGroup(Entity entity) {
        TaskGroup tg = (TaskGroup) entity;
        if (TaskGroupType.TASK_GROUP.equals(tg.getTaskGroupType())) {
            openTaskGroup(entity, Collections.<String, Object>singletonMap("typeGroup", true));
        } else {
            openTaskGroup(entity, null);
        }
    }

    protected void openTaskGroup(Entity entity, Map<String, Object> params) {
        Window window;
        // Null params select the editor overload that takes no parameter map.
        if (params == null) {
            window = openEditor("tm$TaskGroup.edit", entity, WindowManager.OpenType.THIS_TAB);
        } else {
            window = openEditor("tm$TaskGroup.edit", entity, WindowManager.OpenType.THIS_TAB, params);
        }
        // Unlike the creation paths, this refresh runs on every close action, not only on commit.
        window.addListener(actionId -> taskGroupsDs.refresh());
    }

    /**
     * Fills only the empty fields of a cloned task-group task from the task it links to, so values
     * already on the clone win. If there is no linked task, nothing changes. The user and the
     * initiator are copied only when they are active in the task_executor or task_initiator role.
     * Controller and observer come from the task's card roles with the codes 30-Controller and
     * 90-Observer, and only when they are assignable. The loops do not stop at the first match, so
     * the last assignable matching role wins: with two assignable controller roles, the second
     * role's user is kept.
     */
    protected void copyFieldsOfExistingTask(TaskGroupTask taskGroupTask) {
        Task task = taskGroupTask.getTask();
        if (task != null) {
            if (taskGroupTask.getFullDescr() == null)
                taskGroupTask.setFullDescr(task.getFullDescr());
            if (taskGroupTask.getDescr() == null)
                taskGroupTask.setDescr(task.getTaskName());
            if (taskGroupTask.getPriority() == null)
                taskGroupTask.setPriority(task.getPriority());
            if (taskGroupTask.getTaskType() == null)
                taskGroupTask.setTaskType(task.getTaskType());

            if (taskGroupTask.getUser() == null && task.getExecutor() != null
                    && securityTools.isUserInRoleAndActive(task.getExecutor(), "task_executor"))
                taskGroupTask.setUser(task.getExecutor());
            if (taskGroupTask.getInitiator() == null && task.getInitiator() != null &&
                        securityTools.isUserInRoleAndActive(task.getInitiator(), "task_initiator"))
                taskGroupTask.setInitiator(task.getInitiator());
            if (taskGroupTask.getController() == null && CollectionUtils.isNotEmpty(task.getRoles())) {
                for (CardRole cardRole : task.getRoles()) {
                    if (cardRole.getCode().equals("30-Controller") && cardRole.getUser() != null &&
                            securityTools.isAssignable(cardRole.getUser(), cardRole))
                        taskGroupTask.setController(cardRole.getUser());
                }
            }
            if (taskGroupTask.getObserver() == null && CollectionUtils.isNotEmpty(task.getRoles())) {
                for (CardRole cardRole : task.getRoles()) {
                    if (cardRole.getCode().equals("90-Observer") && cardRole.getUser() != null &&
                            securityTools.isAssignable(cardRole.getUser(), cardRole))
                        taskGroupTask.setObserver(cardRole.getUser());
                }
            }

            // Only the first project from the task's collection is taken, and an empty or null
            // collection leaves the project unset.
            if (taskGroupTask.getProject() == null){
                Collection<Project> projects = task.getProjects();
                if ( projects != null && !projects.isEmpty() )
                    taskGroupTask.setProject( projects.iterator().next() );
            }
            // The link to the source task is cleared at the end, after all the copying, and then
            // removed references are cleaned from the new entity.
            taskGroupTask.setTask(null);
            TsPersistenceHelper.cleanRemovedReferencesFromNewEntity((Entity) taskGroupTask);
        }
    }

    /**
     * This hook always returns false here, so for non-administrators only groups they sub-created
     * keep removal enabled. Subclasses may override it.
     */
    protected boolean isOtherUsersCanEdit(TaskGroup tg) {
        return false;
    }

    /**
     * Turns the selected group into a new template instead of changing the original.
     */
    protected class SaveAsTemplateAction extends ListAction {

        public SaveAsTemplateAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            final Set selected = taskGroupsTable.getSelected();
            // Anything other than exactly one selected row makes the action do nothing.
            if (selected.size() != 1) {
                return;
            }
            TaskGroup taskGroup = taskGroupsDs.getItem();
            // The current item is reloaded with the edit view, and that reloaded group is what
            // gets cloned, not the table row as loaded.
            LoadContext<TaskGroup> ctx = new LoadContext<>(TaskGroup.class).setView("edit").setId(taskGroup.getId());
            taskGroup = dataService.load(ctx);
            TaskGroup taskGroupPattern = taskmanService.cloneTaskGroup(taskGroup, true);
            if (taskGroupPattern.getTaskGroupTasks() != null)
                for (TaskGroupTask tgt : taskGroupPattern.getTaskGroupTasks())
                    copyFieldsOfExistingTask(tgt);

            // The clone is stamped with the logged-in user's name and the current time before the
            // editor opens.
            taskGroupPattern.setCreatedBy(userSession.getUser().getName());
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            taskGroupPattern.setCreateTs(c.getTime());

            // Both the entity flag and the editor parameter template=true mark the clone as a
            // template.
            taskGroupPattern.setTemplate(true);
            Map<String, Object> p = new HashMap<>();
            p.put("template", true);
            openEditor("tm$TaskGroup.edit", taskGroupPattern, WindowManager.OpenType.THIS_TAB, p);
        }
        @Override
        public String getCaption() {
            return getMessage("saveAsTemplate");
        }

        @Override
        public boolean isEnabled() {
            // Requires CREATE permission on the entity in addition to ListAction's own enabled
            // rules.
            return security.isEntityOpPermitted(
                    taskGroupsDs.getMetaClass(), EntityOp.CREATE)
                    && super.isEnabled() ;
        }
    }

}
