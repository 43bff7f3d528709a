package com.telsaria.thesis.web.ui.taskgrouptask;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.workflow.core.app.WfService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The tasks of a task group in its editor: the rows of "taskGroupTaskDs" (one per task to make) in
 * "tasksTable", a row without its task edited in its cells; "addTask" adds a row to the group, "createTasks" makes the tasks of the rows that
 * have none yet.
 */
public class TaskGroupTaskFrame extends AbstractFrame {

    public static final String TASKS_DS = "taskGroupTaskDs";

    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Button addTask;
    @Inject
    protected Button createTasks;
    @Inject
    protected Table tasksTable;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected DataService dataService;
    @Inject
    protected WfService wfService;

    /** The generators of the rows' editable cells, each keeping its cells by the row's id. */
    protected List<TaskGroupTaskColumnGenerator> cellGenerators = new ArrayList<>();

    /** Whether tasks were made in this frame since it opened. */
    protected boolean createdTasks;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initEditableColumns();
        if (addTask != null) {
            addTask.setAction(new AbstractAction("addTask") {
                @Override
                public void actionPerform(Component component) {
                    addTaskRow();
                }
            });
        }
        if (createTasks != null) {
            createTasks.setAction(new AbstractAction("createTasks") {
                @Override
                public void actionPerform(Component component) {
                    createTasks(true);
                }
            });
        }
    }

    /** A row without its task is edited in its cells: the description, the executor and the finish date. */
    @SuppressWarnings("unchecked")
    protected void initEditableColumns() {
        List<User> executors = dataService.loadList(new LoadContext<>(User.class).setQuery(new LoadContext.Query(
                "select u from tm$User u join u.userRoles ur where ur.role.name = :role and u.active = true order by u.name")
                .setParameter("role", Task.EXECUTOR_SEC_ROLE)).setView("_minimal"));
        tasksTable.addGeneratedColumn("descr", cells(new TaskGroupTaskColumnGenerator() {
            @Override
            protected Component createComponent(TaskGroupTask row) {
                TextField<String> field = componentsFactory.createComponent(TextField.class);
                field.setValue(row.getDescr());
                field.addValueChangeListener(e -> rowOf(row).setDescr(e.getValue()));
                field.setEditable(row.getTask() == null);
                return field;
            }
        }));
        tasksTable.addGeneratedColumn("user", cells(new TaskGroupTaskColumnGenerator() {
            @Override
            protected Component createComponent(TaskGroupTask row) {
                LookupField<User> field = componentsFactory.createComponent(LookupField.class);
                field.setOptionsList(executors);
                field.setValue(row.getUser());
                field.addValueChangeListener(e -> rowOf(row).setUser(e.getValue()));
                field.setEditable(row.getTask() == null);
                return field;
            }
        }));
        tasksTable.addGeneratedColumn("finishDate", cells(new TaskGroupTaskColumnGenerator() {
            @Override
            protected Component createComponent(TaskGroupTask row) {
                DateField<java.util.Date> field = componentsFactory.createComponent(DateField.class);
                field.setValue(row.getFinishDate());
                field.addValueChangeListener(e -> rowOf(row).setFinishDate(e.getValue()));
                field.setEditable(row.getTask() == null);
                return field;
            }
        }));
    }

    /** Keeps a generator of cells: a row whose task is made gets its cells made again, read-only. */
    protected TaskGroupTaskColumnGenerator cells(TaskGroupTaskColumnGenerator generator) {
        cellGenerators.add(generator);
        return generator;
    }

    /** The datasource's row of a cell's row: after a commit the stored row takes its place, and takes the edits. */
    protected TaskGroupTask rowOf(TaskGroupTask row) {
        TaskGroupTask item = getTasksDs().getItem(row.getId());
        return item != null ? item : row;
    }

    protected CollectionDatasource<TaskGroupTask, UUID> getTasksDs() {
        return getDsContext().get(TASKS_DS);
    }

    /** A new row of the edited task group. */
    protected TaskGroupTask addTaskRow() {
        TaskGroupTask row = metadata.create(TaskGroupTask.class);
        Datasource<TaskGroup> groupDs = getDsContext().get("taskGroupDs");
        if (groupDs != null) {
            row.setTaskGroup(groupDs.getItem());
        }
        getTasksDs().addItem(row);
        return row;
    }

    /** Orders the rows by their finish date. */
    @SuppressWarnings("unchecked")
    public void sortDatasource() {
        CollectionDatasource<TaskGroupTask, UUID> ds = getTasksDs();
        if (ds instanceof CollectionDatasource.Sortable && ds.getMetaClass() != null) {
            CollectionDatasource.Sortable.SortInfo sortInfo = new CollectionDatasource.Sortable.SortInfo();
            sortInfo.setPropertyPath(ds.getMetaClass().getPropertyPath("finishDate"));
            sortInfo.setOrder(CollectionDatasource.Sortable.Order.ASC);
            ((CollectionDatasource.Sortable) ds).sort(sortInfo);
        }
    }

    public boolean isCreatedTasks() {
        return createdTasks;
    }

    /** The rows whose task is not made yet. */
    protected List<TaskGroupTask> getNewTaskRows() {
        List<TaskGroupTask> rows = new ArrayList<>();
        for (TaskGroupTask row : getTasksDs().getItems()) {
            if (row.getTask() == null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether some row has no task yet; when not and asked to, says so. */
    public boolean hasNewTasks(boolean showNotification) {
        boolean hasNew = !getNewTaskRows().isEmpty();
        if (!hasNew && showNotification) {
            showNotification(getMessage("noNewTasks"), Frame.NotificationType.HUMANIZED);
        }
        return hasNew;
    }

    /**
     * Makes (stores and starts) the tasks of the rows that have none; each row needs an executor. Returns false (and,
     * when asked to, says why) when a row has none, and then makes no task.
     */
    public boolean createTasks(boolean showNotification) {
        List<TaskGroupTask> rows = getNewTaskRows();
        for (TaskGroupTask row : rows) {
            if (row.getUser() == null) {
                if (showNotification) {
                    showNotification(getMessage("taskExecutorIsEmpty"), Frame.NotificationType.WARNING);
                }
                return false;
            }
        }
        for (TaskGroupTask row : rows) {
            if (row.getInitiator() == null && row.getTaskGroup() != null) {
                row.setInitiator(row.getTaskGroup().getInitiator());
            }
            Task task = taskmanService.createTask(row);
            CommitContext commitContext = new CommitContext(task);
            commitContext.getCommitInstances().addAll(task.getRoles());
            dataService.commit(commitContext);
            wfService.startProcess(task);
            task = dataService.load(new LoadContext<>(Task.class).setId(task.getId()).setView("_minimal"));
            row.setTask(task);
            row.setHasTask(true);
            cellGenerators.forEach(g -> g.getMap().remove(row.getId()));
            getTasksDs().updateItem(row);
            createdTasks = true;
        }
        if (rows.isEmpty() && showNotification) {
            showNotification(getMessage("noNewTasks"), Frame.NotificationType.HUMANIZED);
        }
        return true;
    }
}
