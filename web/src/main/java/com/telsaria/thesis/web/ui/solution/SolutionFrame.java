/*
 * Shows the solutions of a meeting document in a table and fills most of their columns from the
 * linked task rather than from the solution itself. init replaces the table's stock create and
 * edit actions with dialog versions, and hooks the solutions datasource so that each time it
 * becomes VALID the columns are generated again. The Vaadin column generators build one component
 * per solution id and keep it in a per-column map. All those maps are listed in components, so
 * listeners and the task editor callback can evict a solution's cells. Clicking a task number
 * opens the task editor, and a commit there reloads the task or solution and redraws the table.
 */
package com.telsaria.thesis.web.ui.solution;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.DialogOptions;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.global.CardUserMessageHelper;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.PopupView;
import com.vaadin.v7.ui.TextField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolutionFrame extends AbstractFrame {

    protected static Log log = LogFactory.getLog(SolutionFrame.class);

    @Inject
    protected Table solutionsTable;

    @Inject
    protected Datasource<MeetingDoc> cardDs;

    @Inject
    protected CollectionPropertyDatasourceImpl<Solution, UUID> solutionsDs;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Inject
    protected TaskmanService taskmanService;

    /**
     * One cache map per generated Vaadin column, each keyed by solution id. The list is cleared
     * and refilled on every VALID state and is walked whenever a solution's cells must be rebuilt.
     */
    protected List<HashMap<UUID, Component>> components = new LinkedList<>();

    /**
     * Taken from cardDs at each regeneration; its template flag decides whether the task columns
     * are kept.
     */
    protected MeetingDoc meetingDoc;

    /**
     * Cache for the task state column. Unlike the other maps it is a field, so it survives
     * regeneration; it is also the map pruned when solutions are removed from the collection.
     */
    protected HashMap<UUID, Component> stateLabelMap = new HashMap<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The stock actions are removed here and added back at the end of init as versions that
        // open a 630-pixel dialog and pass extra window parameters.
        solutionsTable.removeAction("create");
        solutionsTable.removeAction("edit");

        // Columns are regenerated on each VALID state because the cached cells and the template
        // flag depend on the freshly loaded card and solutions.
        solutionsDs.addStateChangeListener(e -> {
            if (e.getState() == Datasource.State.VALID) {
                initSolutionTaskTable();
            }
        });

        solutionsDs.addCollectionChangeListener(e -> {
            // Only stateLabelMap is pruned here, since it is the one cache kept across
            // regenerations.
            if (e.getOperation().equals(CollectionDatasource.Operation.REMOVE)) {
                for (Solution solution : e.getItems()) {
                    stateLabelMap.remove(solution.getId());
                }
            }
        });

        solutionsDs.addItemChangeListener(e -> {
            // When the selection is cleared, every cached cell of the previously selected solution
            // is dropped, so the next render builds it anew.
            if (e.getItem() == null && e.getPrevItem() != null) {
                for (HashMap<UUID, Component> map : components) {
                    map.remove(e.getPrevItem().getId());
                }
            }
        });

        solutionsTable.addAction(createCreateSolutionAction());
        solutionsTable.addAction(createEditSolutionAction());
    }

    protected CreateAction createCreateSolutionAction() {
        return new CreateAction(solutionsTable, WindowManager.OpenType.DIALOG.setWidth(630f)) {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {

                // The width goes on the host window's dialog options before super opens the
                // editor, so the dialog opens 630 pixels wide.
                DialogOptions dialogParams = SolutionFrame.this.getHostScreen().getWindow().getDialogOptions();
                dialogParams.setWidth(630f);

                super.actionPerform(component);
            }

            @Override
            protected Map<String, Object> prepareWindowParams() {
                // Copies the inherited parameters into a mutable map. It then adds the parent
                // context's meeting questions datasource when a parent exists, this frame's
                // solutionsDs so the editor works on the same collection, and the mode flag.
                Map<String,Object> windowParams = Maps.newHashMap(super.prepareWindowParams());

                DsContext parent = SolutionFrame.this.getDsContext().getParent();
                if (parent != null) {
                    windowParams.put("questionsDs", parent.get("meetingQuestionsDs"));
                }

                windowParams.put("solutionsDs", solutionsDs);
                windowParams.put("mode", "create");
                return windowParams;
            }
        };
    }

    protected EditAction createEditSolutionAction() {
        return new EditAction(solutionsTable, WindowManager.OpenType.DIALOG.setWidth(630f)) {
            @Override
            public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
                // Same width handling as the create action.
                DialogOptions dialogParams = SolutionFrame.this.getHostScreen().getWindow().getDialogOptions();
                dialogParams.setWidth(630f);
                super.actionPerform(component);
            }

            @Override
            protected Map<String, Object> prepareWindowParams() {
                // Same parameters as for creation, except that the mode is edit.
                Map<String,Object> windowParams = Maps.newHashMap(super.prepareWindowParams());
                DsContext parent = SolutionFrame.this.getDsContext().getParent();
                if (parent != null) {
                    windowParams.put("questionsDs", parent.get("meetingQuestionsDs"));
                }

                windowParams.put("solutionsDs", solutionsDs);
                windowParams.put("mode", "edit");
                return windowParams;
            }
        };
    }

    /**
     * Called on every VALID state; each call drops the previous cache maps and registers new ones in components.
     */
    protected void initSolutionTaskTable() {
        meetingDoc = cardDs.getItem();
        components.clear();
        // Label, link and state columns are generated on the unwrapped Vaadin table, while the
        // executor and priority columns go through the framework table.
        com.vaadin.v7.ui.Table vSolutionsTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(solutionsTable);
        initSolutionsTableLabelColumn("controller", vSolutionsTable);
        initSolutionsTableLabelColumn("observer", vSolutionsTable);
        initSolutionsTableLabelColumn("initiator", vSolutionsTable);
        initSolutionsTableLabelColumn("taskType", vSolutionsTable);
        initSolutionsTableLabelColumn("project", vSolutionsTable);
        // finishDatePlan gets a generator even for templates; in that case the removal loop below
        // drops the column again.
        initSolutionsTableLabelColumn("finishDatePlan", vSolutionsTable);
        initSolutionsTableExecutorColumn("executor", solutionsTable);

        vSolutionsTable.setColumnCollapsingAllowed(true);
        Vector<String> removedColumns = new Vector<>();

        // A template document loses the task link, task state, current actors and plan date
        // columns. Any other document gets generators for the link and state columns instead.
        if (meetingDoc.getTemplate()) {
            removedColumns.add("task");
            removedColumns.add("task.state");
            removedColumns.add("task.currentActorsFullString");
            removedColumns.add("finishDatePlan");
        } else {
            iniTableTaskLinkColumn("task", vSolutionsTable);
            iniTableTaskStateColumn("task.state", vSolutionsTable);
        }

        for (String columnName : removedColumns) {
            // Only columns the table actually has are removed, so a missing column name is
            // skipped.
            Table.Column column = solutionsTable.getColumn(columnName);
            if (column != null)
                solutionsTable.removeColumn(column);
        }

        initPriorityColumn();
    }

    protected void initPriorityColumn() {
        // Each cell is a fresh label with the priority's instance name, or null when the solution
        // has no priority; nothing is cached for this column.
        solutionsTable.addGeneratedColumn("priority.orderNo", entity -> {
            Label priorityLabel = (Label) componentsFactory.createComponent(WebLabel.class);
            Solution solution = (Solution) entity;
            Priority priority = solution.getPriority();
            String priorityInstanceName = priority != null ? priority.getInstanceName() : null;
            priorityLabel.setValue(priorityInstanceName);

            return priorityLabel;
        });
    }

    protected void iniTableTaskLinkColumn(String propertyName, com.vaadin.v7.ui.Table vTaskGroupTaskTable) {
        MetaPropertyPath propertyPath = solutionsDs.getMetaClass().getPropertyPath(propertyName);

        // Any earlier generator is dropped first, so each regeneration installs one bound to the
        // new cache map.
        vTaskGroupTaskTable.removeGeneratedColumn(propertyPath);
        final HashMap<UUID, Component> map = new HashMap<>();
        components.add(map);
        vTaskGroupTaskTable.addGeneratedColumn(propertyPath, new com.vaadin.v7.ui.Table.ColumnGenerator() {
            protected Button button;

            @Override
            public Component generateCell(com.vaadin.v7.ui.Table source, final Object itemId, final Object columnId) {
                // Vaadin item ids here are solution UUIDs. A cached button is returned unchanged,
                // so its caption changes only after the id is evicted from the map.
                final UUID uuid = (UUID) itemId;
                button = (Button) map.get(uuid);
                if (button != null) {
                    return button;
                }

                Solution solution = solutionsDs.getItemNN(uuid);
                // Only solutions with a task get a button. Otherwise the field is still null from
                // the lookup above and the cell is empty.
                if (solution.getTask() != null) {

                    // The caption is the task number. The click handler looks the solution up
                    // again by id at click time, and the intersection cast makes the lambda
                    // Serializable for the Vaadin session.
                    button = new Button(
                            solution.getTask().getNum(),
                            (Button.ClickListener & Serializable) event ->
                                    openTask(solutionsDs.getItemNN(uuid)));
                    map.put(uuid, button);
                    button.setStyleName("thesis-link");
                }

                return button;
            }
        });
    }

    protected void iniTableTaskStateColumn(final String propertyName, com.vaadin.v7.ui.Table vTaskGroupTaskTable) {
        MetaPropertyPath propertyPath = solutionsDs.getMetaClass().getPropertyPath(propertyName);

        vTaskGroupTaskTable.removeGeneratedColumn(propertyPath);
        // The shared stateLabelMap is registered in components on each regeneration, so editor
        // commits and selection changes evict state labels too.
        components.add(stateLabelMap);

        vTaskGroupTaskTable.addGeneratedColumn(propertyPath, new com.vaadin.v7.ui.Table.ColumnGenerator() {
            protected com.vaadin.ui.Label label;

            @Override
            public Component generateCell(com.vaadin.v7.ui.Table source, final Object itemId, final Object columnId) {
                final UUID uuid = (UUID) itemId;
                label = (com.vaadin.ui.Label) stateLabelMap.get(uuid);
                if (label != null) {
                    return label;
                }

                Solution solution = solutionsDs.getItemNN(uuid);
                // With needToFillFromTask returning true, a label is built only when the solution
                // has a task; otherwise null is returned and the cell stays empty.
                if ((solution.getTask() != null) || (!needToFillFromTask(propertyName))) {
                    Task task = solution.getTask();
                    label = new com.vaadin.ui.Label();
                    label.setValue(task.getLocState());
                    // A width of -1px leaves the width undefined, so the label sizes to its text.
                    label.setWidth("-1px");
                    stateLabelMap.put(uuid, label);
                }
                return label;
            }
        });
    }

    protected void openTask(Solution solution) {
        try {
            // A solution without a task throws here, and the catch below reports that as access
            // denied.
            final MetaClass metaClass = solution.getTask().getMetaClass();
            // reload task directly from DB
            Task entity = getDsContext().getDataSupplier().reload(solution.getTask(), metadata.getViewRepository().getView(metaClass, "_local"), metaClass);
            // A null result from the "_local" reload shows a warning instead of opening the
            // editor. The editor is given the solution's in-memory task, not the reloaded entity.
            if (entity != null) {

                Window window = openEditor(
                        "tm$Task.edit",
                        solution.getTask(),
                        WindowManager.OpenType.THIS_TAB);

                window.addListener(actionId -> {
                    if ("commit".equals(actionId)) {//update task in component
                        // For a solution that is not yet saved, only its task reference is
                        // replaced, with a copy reloaded in the "edit" view; the solution keeps
                        // its unsaved state.
                        if (PersistenceHelper.isNew(solution)) {
                            Task task = solution.getTask();
                            // set relation to new updated task
                            if (task != null) {
                                task = updatedTask(task);
                            }
                            solution.setTask(task);
                        } else {
                            // For a saved solution, a copy reloaded in the "edit" view is passed
                            // to committed so the datasource takes the fresh data. The modified
                            // flag read beforehand is then restored, so other pending changes stay
                            // flagged.
                            boolean modified = solutionsDs.isModified();
                            Solution reloadTgt = updatedSolution(solution);
                            solutionsDs.committed(Collections.singleton(reloadTgt));
                            solutionsDs.setModified(modified);
                        }

                        // Evicting the solution from every cache map and then refreshing makes all
                        // its generated cells rebuild with the new task data.
                        for (HashMap<UUID, Component> map : components) {
                            map.remove(solution.getId());
                        }

                        solutionsTable.refresh();
                    }
                });
            }
            else showNotification(messages.getMessage(getClass(), "accessDenied.message"), NotificationType.WARNING);
        }
        catch (NullPointerException e) {
            // Any NullPointerException during the lookup or the opening is shown as the
            // access-denied warning and logged.
            showNotification(messages.getMessage(SolutionFrame.class, "accessDenied.message"), NotificationType.WARNING);
            log.error(e.getMessage());
        }
    }

    protected Task updatedTask(Task task) {
        // Loads a fresh copy by id with the Task "edit" view, using the runtime class of the given
        // task.
        LoadContext<? extends Task> ctx = new LoadContext(task.getClass()).setId(task.getId())
                .setView(metadata.getViewRepository().getView(Task.class, "edit"));

        return dataService.load(ctx);
    }

    protected Solution updatedSolution(Solution solution) {
        // Same reload as updatedTask, for the solution with the Solution "edit" view.
        LoadContext<? extends Solution> ctx = new LoadContext(solution.getClass()).setId(solution.getId())
                .setView(metadata.getViewRepository().getView(Solution.class, "edit"));

        return dataService.load(ctx);
    }

    protected void initSolutionsTableLabelColumn(String propertyName, com.vaadin.v7.ui.Table vTaskGroupTaskTable) {
        MetaPropertyPath propertyPath = solutionsDs.getMetaClass().getPropertyPath(propertyName);

        vTaskGroupTaskTable.removeGeneratedColumn(propertyPath);
        final HashMap<UUID, Component> map = new HashMap<>();
        components.add(map);

        vTaskGroupTaskTable.addGeneratedColumn(propertyPath, new com.vaadin.v7.ui.Table.ColumnGenerator() {
            protected Component component;

            @Override
            public Component generateCell(com.vaadin.v7.ui.Table source, final Object itemId, final Object columnId) {
                final UUID uuid = (UUID) itemId;
                // A cached component is reused. It is refreshed from the solution only when the
                // solution has no task or the column is not task-based, so task-derived values
                // change only after eviction.
                component = map.get(uuid);
                Solution solution = solutionsDs.getItemNN(uuid);
                if (component != null) {
                    if ((solution.getTask() == null) || (!needToFillFromTask(propertyName))) {
                        setComponentValue(component, solution, propertyName);
                    }
                    return component;
                }
                com.vaadin.ui.Label label = new com.vaadin.ui.Label();
                // The new label is cached right away; when the cell is task-based the entry is
                // written again below.
                label.addStyleName("thesis-nowrap-label");
                component = label;
                map.put(uuid, component);
                // Task-derived values come from a reload in the "taskWithRole" view with soft
                // deletion off, so roles are present and deleted tasks still load. If nothing
                // loads, the in-memory task is used.
                if ((solution.getTask() != null) && (needToFillFromTask(propertyName))) {
                    View taskWithRoleView = metadata.getViewRepository().getView(Task.class, "taskWithRole");
                    Task reloadedTask =
                            (Task) dataService.load(
                                    new LoadContext(Task.class).setId(
                                            solution.getTask().getId()).setView(taskWithRoleView).setSoftDeletion(false));
                    Task task = reloadedTask==null?solution.getTask():reloadedTask;

                    if (task != null) {
                        if ("observer".equals(propertyName)) {
                            Map<UUID, User> values = new HashMap<>();
                            if (task.getRoles() != null) {
                                for (CardRole cr : task.getRoles()) {
                                    // Observers are users with role code "90-Observer". Keying by
                                    // user id lists a user who holds the role twice only once.
                                    if (cr.getCode().equals("90-Observer") && cr.getUser() != null) {
                                        values.put(cr.getUser().getId(), cr.getUser());
                                    }
                                }
                            }

                            Map<String, String> generatedValue = generateObserverValueMap(values);
                            // With two or more observers, the cell becomes the popup built by
                            // getBigTextColumn; the label is still given the escaped short list.
                            if (!values.isEmpty() && values.keySet().size() > 1)
                                component = getBigTextColumn(generatedValue);

                            if (component != null) {
                                label.setContentMode(ContentMode.HTML);
                                label.setValue(StringEscapeUtils.escapeHtml(generatedValue.get("small")));
                            }
                        } else if ("controller".equals(propertyName) || "initiator".equals(propertyName)) {
                            User value = null;
                            if (task.getRoles() != null) {
                                for (CardRole cr : task.getRoles()) {
                                    // The controller column matches role "30-Controller" and the
                                    // initiator column "10-Initiator". When several roles match,
                                    // the last one in the list wins; no match shows an empty
                                    // string.
                                    if (cr.getCode().equals("controller".equals(propertyName) ? "30-Controller" : "10-Initiator")) {
                                        value = cr.getUser();
                                    }
                                }
                            }
                            label.setValue((value != null) ? value.getInstanceName() : "");
                        } else if ("finishDatePlan".equals(propertyName)) {
                            // Reads the finish date-time of the in-memory task, not the reloaded
                            // one, as day.month.year hours:minutes. It also copies the task's plan
                            // date into the solution, so rendering this column changes the
                            // solution entity.
                            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                            if (solution.getTask().getFinishDateTimePlan() != null) {
                                String value = formatter.format(solution.getTask().getFinishDateTimePlan());
                                label.setValue(value);
                                solution.setFinishDatePlan(solution.getTask().getFinishDatePlan());
                            } else {
                                label.setValue("");
                            }
                        } else {
                            // Any other column reads the task property of the same name. An entity
                            // shows its instance name and other values their string form; null
                            // shows empty.
                            Object value = solution.getTask().getValue(propertyName);
                            if (value instanceof Entity) {
                                label.setValue(((Entity) value).getInstanceName());
                            } else {
                                label.setValue(value == null ? "" : value.toString());
                            }
                        }
                    } else {
                        label.setValue("");
                    }

                    // Written again because component may now be the observer popup instead of the
                    // label.
                    map.put(uuid, component);
                    if (component instanceof AbstractField) {
                        ((AbstractField) component).setReadOnly(true);
                    }
                    return component;
                }
                // Solutions without a task, or columns not taken from the task, get their value
                // straight from the solution.
                setComponentValue(component, solution, propertyName);
                return component;
            }
        });
    }

    // Whether the column value is taken from the linked task rather than from the solution itself
    protected boolean needToFillFromTask(String propertyName) {
        // Since this returns true for every property, the generators fall back to solution values
        // only for solutions that have no task.
        return true;
    }

    protected void setComponentValue(Component component, Solution solution, String propertyName) {
        // Only Vaadin labels are filled. A Date is shown as day.month.year hours:minutes; any
        // other non-null value must be an Entity, and its instance name is shown.
        if (component instanceof com.vaadin.ui.Label) {
            Object value = solution.getValue(propertyName);
            if (value instanceof Date) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                ((com.vaadin.ui.Label) component).setValue(formatter.format(value));
            } else {
                ((com.vaadin.ui.Label) component).setValue(value == null ? null : ((Entity) value).getInstanceName());
            }
        }
    }

    protected void initSolutionsTableExecutorColumn(final String propertyName, Table solutionsTable) {
        // Builds a fresh, uncached label per cell. A task's executor users become a
        // comma-separated list, and the task's stored executors string is used when that list is
        // blank. A solution without a task shows its own executor, or null when it has none.
        solutionsTable.addGeneratedColumn(propertyName, entity -> {
            Solution solution = (Solution) entity;
            Task task = solution.getTask();

            Label label = componentsFactory.createComponent(Label.class);
            String executorsString = null;
            if (task != null && needToFillFromTask(propertyName)) {
                executorsString = CardUserMessageHelper.getCommaSeparatedUsers(task.getExecutors());
                if (StringUtils.isBlank(executorsString))
                    executorsString = task.getExecutorsString();
            } else if (solution.getExecutor() != null) {
                executorsString = solution.getExecutor().getInstanceName();
            }
            label.setValue(executorsString);
            return label;
        });
    }


    /**
     * Builds two strings from the same users: "large" has one name per line for the popup, and
     * "small" has names followed by spaces for the cell. For example, users alpha and beta give
     * "alpha\nbeta" and "alpha beta ", in the map's iteration order.
     */
    protected Map<String, String> generateObserverValueMap(Map<UUID, User> values) {
        Map<String, String> resultMap = new HashMap<>();

        StringBuilder builderLarge = new StringBuilder();
        StringBuilder builderSmall = new StringBuilder();

        for (Map.Entry<UUID, User> entry : values.entrySet()) {
            User user = entry.getValue();
            builderLarge.append(user.getInstanceName()).append('\n');
            builderSmall.append(user.getInstanceName()).append(' ');
        }

        // Only the trailing newline of "large" is removed; "small" keeps its trailing space.
        if (builderLarge.length() > 1) {
            builderLarge.delete(builderLarge.length() - 1, builderLarge.length());
        }

        resultMap.put("large", builderLarge.toString());
        resultMap.put("small", builderSmall.toString());

        return resultMap;
    }

    protected Component getBigTextColumn(Map<String, String> bigTextMap) {
        String large = bigTextMap.get("large");
        String small = bigTextMap.get("small");

        // The full list goes into a read-only 300 by 300 pixel text field that serves as the popup
        // content.
        TextField content = new TextField(null, large);
        content.setReadOnly(true);
        content.setWidth("300px");
        content.setHeight("300px");

        // The caption is cut at the first newline, or at 40 characters for a single line longer
        // than that. A single line of 40 characters or fewer returns null. With "alpha\nbeta" the
        // index is 5, so the caption is "alpha..." taken from "alpha beta ".
        int index = large.indexOf('\n');
        if (index < 0 && large.length() > 40) {
            index = 40;
        }
        if (index < 0) {
            return null;
        }

        Component component = new PopupView(StringEscapeUtils.escapeHtml(small.substring(0, index) + "..."), content);
        component.addStyleName("abbreviated");

        return component;
    }
}
