package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.dynamicattributes.PropertyType;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.ProcessInfoService;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnController;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnCreation;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.ThesisBpmnRepository;
import com.telsaria.thesis.web.ui.common.bpmn.bpmnapi.arcs.ThesisArc;
import com.telsaria.thesis.web.ui.reassignment.ReassignmentForm;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.entity.TaskGroupTask;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.taskgroup.CreateTaskGroup;
import com.telsaria.thesis.web.ui.taskgroup.TaskGroupEditor;
import com.telsaria.thesis.web.ui.taskgrouptask.TaskGroupTaskFrame;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.List;
import java.util.stream.Collectors;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.cuba.web.widgets.CubaLookupPickerField;
import com.telsaria.cuba.web.widgets.CubaTimeField;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.gui.components.gantt.entity.GanttChartTask;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.important.ImportantCardsWindow;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.UI;
import com.vaadin.v7.event.ItemClickEvent;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task process as its users run it from the task editor, each after their own login: the initiator (the task's
 * maker) starts a task through its start form, which refuses it without an executor, waits with a delayed start (whose
 * date the initiator changes) and with Many tasks gives each executor a task of his own; a task to myself has its user as
 * initiator and executor; an executor picked after a Save is stored and started; the initiator starts a task with an executor and a controller, the executor takes it into work and reports it done, the
 * controller returns it with a comment and accepts it after the second report, the initiator accepts it; a started
 * task is cancelled; the executor's editor takes no typed due time; the executor reassigns a task; the initiator's
 * reassign offers the other executors; a mass
 * reassignment notifies the new executor and its arc reads Reassign in the task's process view; a task group
 * saved in its editor makes its tasks and saves again, and one reopened from the list makes them; a new task takes its pattern's fields; a task made from a pattern in the list, and a task's copy
 * (New, without the source's process), are stored by their editor's Save, the former with its type's attribute default; an attachment nobody edits online may get a new version; a
 * task marked with the list's star is listed in Important cards; the list's Gantt chart names a task's executor.
 */
@SuppressWarnings("unchecked")
class TaskStepsTest extends WebScreensTestSupport {

    @Test
    void theExecutorTheControllerAndTheInitiatorEachDoTheirStep() throws Exception {
        User initiator = newUser(), executor = newUser(), controller = newUser();
        Task task = startTask(initiator, executor, controller);
        assertEquals(initiator, stored(task).getInitiator());

        step(executor, task, "Assigned.Ok", null);
        step(executor, task, "InWork.Ok", "done");
        assertEquals(",InControl,", stored(task).getState());
        step(controller, task, "InControl.NotOk", "add the totals");
        assertEquals(",InWork,", stored(task).getState());
        step(executor, task, "InWork.Ok", "totals added");
        step(controller, task, "InControl.Ok", null);
        assertEquals(",Completed,", stored(task).getState());
        step(initiator, task, "Completed.Ok", null);
        assertEquals(",Finished,", stored(task).getState());
    }

    /** The start form refuses a task without its executor, which stays New, and starts it with one, keeping its comment. */
    @Test
    void theStartFormRefusesATaskWithoutItsExecutorAndStartsItWithOne() throws Exception {
        User executor = newUser();
        TaskEditor editor = newTask(newUser(), null, null);
        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        AbstractWindow form = openForm();
        form.getAction("windowCommit").actionPerform(null);
        Task task = (Task) editor.getItem();
        assertEquals(",New,", stored(task).getState());

        formRoles(form).stream().filter(r -> "20-Executor".equals(r.getCode())).findFirst().orElseThrow().setUser(executor);
        ((TextArea) form.getComponentNN("commentText")).setValue("by Friday");
        form.getAction("windowCommit").actionPerform(null);
        assertEquals(List.of(executor.getLogin()), openAssignees(task));
        // the executor picked in the form is the task's executor
        assertEquals(executor, stored(task).getExecutor());
        assertEquals("by Friday", context.getBean(WfService.NAME, WfService.class).getProcessVariables(stored(task))
                .get("startProcessComment"));
    }

    /** A delayed start waits in Delayed start, the initiator's assignment due at the date, which his Change start date moves. */
    @Test
    void aDelayedStartWaitsForItsDateWhichTheInitiatorChanges() throws Exception {
        User initiator = newUser();
        TaskEditor editor = newTask(initiator, newUser(), null);
        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        AbstractWindow form = openForm();
        ((CheckBox) form.getComponentNN("delayedStartCB")).setValue(true);
        Date start = new Date((System.currentTimeMillis() / 60000 + 60) * 60000);
        ((DateField<Date>) form.getComponentNN("dueDate")).setValue(start);
        form.getAction("windowCommit").actionPerform(null);
        Task task = (Task) editor.getItem();
        assertEquals(",DelayedStart,", stored(task).getState());
        assertEquals(List.of(start), openDueDates(task, initiator));

        Date later = new Date(start.getTime() + 3_600_000);
        actions(open(initiator, task)).getButtonAction("DelayedStart.ChangeStartDate").actionPerform(null);
        form = openForm();
        ((DateField<Date>) form.getComponentNN("dueDate")).setValue(later);
        form.getAction("windowCommit").actionPerform(null);
        assertEquals(",DelayedStart,", stored(task).getState());
        assertEquals(List.of(later), openDueDates(task, initiator));
    }

    /** Two executors and Many tasks: after the confirmation each executor has a task of his own in a task group. */
    @Test
    void manyTasksGiveEachExecutorATaskOfHisOwnInATaskGroup() throws Exception {
        User first = newUser(), second = newUser();
        TaskEditor editor = newTask(newUser(), first, null);
        Task task = (Task) editor.getItem();
        ((TsCardRolesFrame) editor.getComponent("cardRolesFrame")).addProcActor(task.getProc(), "20-Executor", second, false, false);
        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        AbstractWindow form = openForm();
        ((OptionsGroup) ((Frame) form.getComponentNN("cardRolesFrame")).getComponentNN("startTaskType")).setValue(StartTaskType.MANY_TASKS);
        form.getAction("windowCommit").actionPerform(null);
        dialogAction(0).actionPerform(null);

        assertEquals(List.of(first.getLogin()), openAssignees(task));
        assertEquals(first, stored(task).getExecutor());
        List<Task> others = context.getBean(DataManager.NAME, DataManager.class).loadList(new LoadContext<>(Task.class)
                .setQuery(new LoadContext.Query("select t from tm$Task t where t.id <> :task and t.id in (select g.task.id from "
                        + "tm$TaskGroupTask g where g.taskGroup.id in (select x.taskGroup.id from tm$TaskGroupTask x where x.task.id = :task))")
                        .setParameter("task", task.getId())).setView("_local"));
        assertEquals(List.of(List.of(second.getLogin())), others.stream().map(TaskStepsTest::openAssignees).collect(Collectors.toList()));

        // the first task's copy (the list's Create > Copy) leaves out the executor role the split took away
        Window list = AppUI.getCurrent().getScreens().openWindow(windowConfig().getWindowInfo("tm$Task.browse"), WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<Task, UUID> tasks = list.getDsContext().get("cardsDs");
        tasks.setItem(tasks.getItem(task.getId()));
        ((PopupButton) list.getComponentNN("create")).getAction("actions.Copy").actionPerform(null);
        Task copy = stored((Task) save(lastEditor()).getItem());
        assertEquals(List.of(first.getLogin()), roleLogins(copy, "20-Executor"));
    }

    /** Tasks > Create > Subcard with no task chosen asks in words for the parent task. */
    @Test
    void aSubcardWithNoTaskChosenAsksForTheParentTask() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login(newUser());
        Window list = windowManager.openWindow(windowConfig().getWindowInfo("tm$Task.browse"), WindowManager.OpenType.NEW_TAB);
        ((PopupButton) list.getComponentNN("create")).getAction("createSubCard").actionPerform(null);
        assertEquals("Select the parent task", windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
    }

    /** Task to myself: the user is the new task's Initiator and Executor. */
    @Test
    void aTaskToMyselfHasTheUserAsItsInitiatorAndExecutor() throws Exception {
        User user = newUser();
        TaskEditor editor = (TaskEditor) login(user).openEditor(windowConfig().getWindowInfo("tm$Task.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), WindowManager.OpenType.NEW_TAB,
                new HashMap<>(java.util.Map.of("isSelfAssignedTask", true)));
        assertEquals(List.of("10-Initiator " + user.getLogin(), "20-Executor " + user.getLogin()),
                ((TsCardRolesFrame) editor.getComponent("cardRolesFrame")).getTmpCardRoles().stream()
                        .map(r -> r.getCode() + " " + r.getUser().getLogin()).sorted().collect(Collectors.toList()));
    }

    @Test
    void theExecutorsEditorTakesNoTypedDueTime() throws Exception {
        User executor = newUser();
        TaskEditor editor = open(executor, startTask(newUser(), executor, null));
        com.vaadin.ui.HasComponents dueDate = WebComponentsHelper.unwrap(editor.getComponentNN("finishDateTimePlan"));
        for (com.vaadin.ui.Component part : dueDate) {
            Object input = part instanceof CubaTimeField ? ((CubaTimeField) part).iterator().next() : part;
            assertTrue(((com.vaadin.data.HasValue<?>) input).isReadOnly());
        }
    }

    /**
     * The Main tab's header names a task's participants only once it has left New, and Finished only with its date:
     * the time its process ended, with the labour typed in its last resolution form.
     */
    @Test
    void theHeaderNamesOnlyTheParticipantsOfAStartedTask() throws Exception {
        User initiator = newUser(), executor = newUser();
        TaskEditor editor = save(newTask(initiator, executor, null));
        TaskEditor saved = open(initiator, (Task) editor.getItem());
        for (TaskEditor newOne : List.of(editor, saved))
            for (String id : new String[]{"initiatorLabelCaption", "executorLabelCaption", "controllerLabelCaption",
                    "finishDateTimeFactBox"})
                assertFalse(newOne.getComponentNN(id).isVisible(), id);

        actions(saved).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        openForm().getAction("windowCommit").actionPerform(null);
        Task task = stored((Task) editor.getItem());
        TaskEditor started = open(executor, task);
        assertTrue(started.getComponentNN("initiatorLabelCaption").isVisible());
        assertTrue(((Label) started.getComponentNN("initiatorLabel")).getValue().toString().contains(initiator.getLogin()));
        assertTrue(((Label) started.getComponentNN("executorLabel")).getValue().toString().contains(executor.getLogin()));
        assertFalse(started.getComponentNN("controllerLabelCaption").isVisible());

        assertFalse(started.getComponentNN("finishDateTimeFactBox").isVisible());

        // the initiator finishes it with 2 days of labour typed in its resolution form
        Date before = new Date();
        actions(open(initiator, task)).getButtonAction("Assigned.FinishByInitiator").actionPerform(null);
        AbstractWindow form = openForm();
        ((com.telsaria.cuba.gui.components.TextField<String>) form.getComponentNN("labourIntensity")).setValue("2");
        ((LookupField<com.telsaria.workflow.core.global.TimeUnit>) form.getComponentNN("labourUnit"))
                .setValue(com.telsaria.workflow.core.global.TimeUnit.DAY);
        form.getAction("windowCommit").actionPerform(null);
        task = stored(task);
        assertEquals(",FinishedByInitiator,", task.getState());
        assertEquals(List.of(2, com.telsaria.workflow.core.global.TimeUnit.DAY), java.util.Arrays.asList(task.getLabourIntensity(), task.getLabourUnit()));
        assertEquals(18, task.getLabourHour().intValueExact()); // two 9-hour days of the default work calendar
        assertFalse(task.getFinishDateTimeFact().before(before));
        TaskEditor finished = open(initiator, task);
        assertTrue(finished.getComponentNN("finishDateTimeFactBox").isVisible());
        assertEquals(task.getFinishDateTimeFact(), ((DateField) finished.getComponentNN("finishDateTimeFact")).getValue());
        assertEquals("Labour: 2 d", ((Label) finished.getComponentNN("labourIntensity")).getValue());
    }

    @Test
    void theInitiatorCancelsAStartedTask() throws Exception {
        User initiator = newUser();
        Task task = startTask(initiator, newUser(), null);

        TaskEditor editor = open(initiator, task);
        actions(editor).getButtonAction("CANCEL_PROCESS_ACTION").actionPerform(null);
        dialogAction(0).actionPerform(null);

        assertEquals(",Canceled,", stored(task).getState());
    }

    @Test
    void theExecutorReassignsTheTaskToAThirdUserWhoGetsIt() throws Exception {
        User executor = newUser(), third = newUser();
        Task task = startTask(newUser(), executor, null);

        TaskEditor editor = open(executor, task);
        actions(editor).getButtonAction("Assigned.Reassign").actionPerform(null);
        AbstractWindow form = openForm();
        ((LookupField<User>) form.getComponentNN("userLookup")).setValue(third);
        ((TextArea) form.getComponentNN("commentText")).setValue("on leave");
        form.getAction("windowCommit").actionPerform(null);

        assertEquals(List.of(third.getLogin()), openAssignees(task));
    }

    @Test
    void theInitiatorsReassignOffersTheOtherExecutors() throws Exception {
        User initiator = newUser(), executor = newUser(), third = newUser();
        Task task = startTask(initiator, executor, null);

        TaskEditor editor = open(initiator, task);
        actions(editor).getButtonAction("reassignByNotExecutor").actionPerform(null);
        Collection<User> offered = ((CollectionDatasource<User, UUID>) openForm().getDsContext().get("usersDs")).getItems();

        assertTrue(offered.contains(third));
        assertFalse(offered.contains(executor));
    }

    @Test
    void aMassReassignmentNotifiesTheNewExecutorAndItsArcReadsAsTheReassignAction() throws Exception {
        User executor = newUser(), third = newUser();
        Task task = startTask(newUser(), executor, null);
        Window form = WebScreensTestSupport.loginAdmin(context).openWindow(windowConfig().getWindowInfo("reassignmentForm"),
                WindowManager.OpenType.NEW_TAB, new HashMap<>());
        ((LookupField<User>) form.getComponentNN("lookupOldUserFieldId")).setValue(executor);
        ((CollectionDatasource<ReassignmentEntityInfo, UUID>) form.getDsContext().get("reassignmentDs")).getItems().stream()
                .filter(info -> task.equals(info.getEntity())).findFirst().orElseThrow().setCheck(true);
        ((LookupField<User>) form.getComponentNN("lookupFieldId")).setValue(third);
        ((ReassignmentForm) form).executeTask();

        // the new executor's Notifications pane holds the task's notice (the old executor's is gone)
        assertEquals(List.of(third.getLogin()), context.getBean(DataManager.NAME, DataManager.class)
                .loadList(new LoadContext<>(CardInfo.class).setQuery(new LoadContext.Query(
                        "select ci from wf$CardInfo ci where ci.card.id = :card").setParameter("card", task.getId()))
                        .setView("_local")).stream().map(ci -> ci.getUser().getLogin()).collect(Collectors.toList()));
        // the process view of the task, as its state link shows it: the REASSIGN_ACTION arc reads as words
        Task stored = stored(task);
        ActivitiesGraph graph = context.getBean(ProcessInfoService.NAME, ProcessInfoService.class).getActivitiesGraph(stored.getProc());
        graph.init();
        BpmnController controller = (BpmnController) AppBeans.getPrototype(BpmnController.NAME,
                new BpmnCreation(graph, stored, stored.getProc()));
        controller.setRequiredSetRolesLister(roles -> { });
        controller.setRequiredSetWidthLister(width -> { });
        controller.setRequiredSetFocus(node -> { });
        ThesisBpmnRepository diagram = controller.createRepository();
        List<String> labels = diagram.getNodes().stream().flatMap(node -> diagram.getOutArcs(node).stream())
                .map(ThesisArc::getLabel).collect(Collectors.toList());
        assertTrue(labels.contains("Reassign") && !labels.contains("REASSIGN_ACTION"), labels.toString());
    }

    /** A task group saved in its editor (its Print's Yes) makes its rows' tasks, links them and saves again. */
    @Test
    void aTaskGroupMakesTheTasksOfItsRows() throws Exception {
        User initiator = newUser(), executor = newUser();
        TaskGroupEditor editor = newTaskGroup(initiator, executor);
        assertTrue(editor.commit());
        TaskGroupTask row = rows(editor).iterator().next();
        // the row's description typed into its cell after the save, as the browser does
        com.vaadin.v7.ui.Table table = ((com.telsaria.cuba.gui.components.Table<?>) ((TaskGroupTaskFrame) editor.getComponentNN("taskGroupTasksFrame"))
                .getComponentNN("tasksTable")).unwrap(com.vaadin.v7.ui.Table.class);
        typeInto((com.vaadin.ui.TextField) table.getColumnGenerator("descr").generateCell(table, row.getId(), "descr"),
                "Close the books of Q4");
        click(editor, "createTasks");
        assertTrue(editor.commit());

        Task task = stored(row.getTask());
        assertEquals("Close the books of Q4", task.getTaskName());
        assertEquals(List.of(executor.getLogin()), openAssignees(task));
        assertEquals(task, context.getBean(DataManager.NAME, DataManager.class).load(new LoadContext<>(TaskGroupTask.class)
                .setId(row.getId()).setView("taskgroup-edit")).getTask());
    }

    /** With the one attachment uploader set (System settings), a task group's Add > File opens its attachment's editor. */
    @Test
    void theOneAttachmentUploaderOpensATaskGroupAttachmentsEditor() throws Exception {
        com.telsaria.cuba.core.sys.AppContext.setProperty("workflow.oneAttachmentUploaderEnabled", "true");
        try {
            TaskGroupEditor editor = newTaskGroup(newUser(), newUser());
            Action file = ((PopupButton) editor.getComponentNN("createAttachBtn")).getActions().stream()
                    .filter(a -> "File".equals(a.getCaption())).findFirst().orElseThrow(AssertionError::new);
            file.actionPerform(null);
            assertTrue(AppUI.getCurrent().getScreens().getOpenWindows().stream()
                    .anyMatch(w -> "tm$TaskGroupAttachment.edit".equals(w.getId())));
        } finally {
            com.telsaria.cuba.core.sys.AppContext.setProperty("workflow.oneAttachmentUploaderEnabled", null);
        }
    }

    /** A task group's Add > File gives the attachment its author; the Edit button opens the selected attachment. */
    @Test
    void aTaskGroupsFileAttachmentHasItsAuthorAndTheEditButtonOpensIt() throws Exception {
        com.telsaria.cuba.core.sys.AppContext.setProperty("workflow.oneAttachmentUploaderEnabled", "true");
        try {
            User initiator = newUser();
            TaskGroupEditor editor = newTaskGroup(initiator, newUser());
            ((PopupButton) editor.getComponentNN("createAttachBtn")).getActions().stream()
                    .filter(a -> "File".equals(a.getCaption())).findFirst().orElseThrow(AssertionError::new).actionPerform(null);
            com.telsaria.workflow.core.entity.Attachment attachment = lastAttachmentEditor().getItem();
            assertEquals(initiator.getId(), attachment.getSubstitutedCreator().getId());
            lastAttachmentEditor().close(Window.CLOSE_ACTION_ID, true);
            ((CollectionDatasource) editor.getDsContext().get("attachmentsDs")).addItem(attachment);
            ((com.telsaria.cuba.gui.components.Table) editor.getComponentNN("attachmentsTable")).setSelected(attachment);
            ((Button) editor.getComponentNN("editAttach")).getAction().actionPerform(null);
            assertEquals(attachment.getId(), lastAttachmentEditor().getItem().getId());
        } finally {
            com.telsaria.cuba.core.sys.AppContext.setProperty("workflow.oneAttachmentUploaderEnabled", null);
        }
    }

    private static com.telsaria.cuba.gui.components.AbstractEditor<com.telsaria.workflow.core.entity.Attachment> lastAttachmentEditor() {
        return (com.telsaria.cuba.gui.components.AbstractEditor<com.telsaria.workflow.core.entity.Attachment>) AppUI.getCurrent().getScreens()
                .getOpenWindows().stream().filter(w -> "tm$TaskGroupAttachment.edit".equals(w.getId())).reduce((a, b) -> b).orElseThrow(AssertionError::new);
    }

    /** A stored task group reopened from the list makes the tasks of its rows. */
    @Test
    void aStoredTaskGroupReopenedMakesTheTasksOfItsRows() throws Exception {
        User initiator = newUser();
        TaskGroupEditor editor = newTaskGroup(initiator, newUser());
        editor.commit();
        editor = (TaskGroupEditor) login(initiator).openEditor(windowConfig().getWindowInfo("tm$TaskGroup.edit"),
                editor.getItem(), WindowManager.OpenType.NEW_TAB);
        click(editor, "createTasks");
        assertEquals("Close the books", stored(rows(editor).iterator().next().getTask()).getTaskName());
    }

    @Test
    void aNewTaskTakesItsPatternsNameAndExecutor() throws Exception {
        User initiator = newUser(), executor = newUser();
        login(initiator);
        TaskPattern pattern = pattern(executor);

        TaskEditor editor = (TaskEditor) AppUI.getCurrent().getScreens().openEditor(windowConfig().getWindowInfo("tm$Task.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), WindowManager.OpenType.NEW_TAB);
        // "From pattern": the pattern chosen in its lookup, then the confirmation's Yes
        pick(((Button) editor.getComponentNN("createFromPatternButton")).getAction(), pattern);
        dialogAction(0).actionPerform(null);

        Task task = (Task) editor.getItem();
        assertEquals("Monthly report", task.getTaskName());
        assertEquals(List.of(executor), ((CollectionDatasource<CardRole, UUID>) editor.getDsContext().get("cardRolesDs"))
                .getItems().stream().filter(r -> "20-Executor".equals(r.getCode())).map(CardRole::getUser).collect(Collectors.toList()));
    }

    /** A task the core makes from a pattern (the list's Create > From pattern) is stored by its editor's Save. */
    @Test
    void aTaskMadeFromAPatternInTheListIsStoredByItsEditorsSave() throws Exception {
        User initiator = newUser(), executor = newUser();
        login(initiator);
        TaskPattern pattern = pattern(executor);
        Window list = AppUI.getCurrent().getScreens().openWindow(windowConfig().getWindowInfo("tm$Task.browse"),
                WindowManager.OpenType.NEW_TAB);
        pick(((PopupButton) list.getComponentNN("create")).getAction("createFromPattern"), pattern);

        Task task = stored((Task) save(lastEditor()).getItem());
        assertEquals("Monthly report", task.getTaskName());
        assertEquals(List.of(executor.getLogin()), roleLogins(task, "20-Executor"));
    }

    /** A task made from a pattern takes the default of its type's attribute left empty on the pattern. */
    @Test
    void aTaskMadeFromAPatternTakesItsTypesAttributeDefault() throws Exception {
        User initiator = newUser(), executor = newUser();
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        TaskType type = metadata.create(TaskType.class);
        type.setName("Urgent task " + type.getId());
        type.setEntityType("tm$Task");
        CategoryAttribute urgent = metadata.create(CategoryAttribute.class);
        urgent.setCategory(type);
        urgent.setName("Urgent");
        urgent.setCode("urgent");
        urgent.setCategoryEntityType("tm$Task");
        urgent.setDataType(PropertyType.BOOLEAN);
        urgent.setDefaultBoolean(true);
        urgent.setOrderNo(1);
        context.getBean(DataManager.NAME, DataManager.class).commit(new CommitContext(type, urgent));
        login(initiator);
        TaskPattern pattern = pattern(executor, type);
        Window list = AppUI.getCurrent().getScreens().openWindow(windowConfig().getWindowInfo("tm$Task.browse"),
                WindowManager.OpenType.NEW_TAB);
        pick(((PopupButton) list.getComponentNN("create")).getAction("createFromPattern"), pattern);

        Task task = (Task) save(lastEditor()).getItem();
        assertEquals(Boolean.TRUE, context.getBean(DataManager.NAME, DataManager.class).load(new LoadContext<>(Task.class)
                .setId(task.getId()).setView("_local").setLoadDynamicAttributes(true)).getValue("+urgent"));
    }

    /** A stored task's copy made on the core (the list's Create > Copy) is stored with its roles. */
    @Test
    void aTasksCopyIsStoredWithItsRoles() throws Exception {
        User initiator = newUser(), executor = newUser();
        Task task = startTask(initiator, executor, null);
        Window list = login(initiator).openWindow(windowConfig().getWindowInfo("tm$Task.browse"), WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<Task, UUID> tasks = list.getDsContext().get("cardsDs");
        tasks.setItem(tasks.getItem(task.getId()));
        ((PopupButton) list.getComponentNN("create")).getAction("actions.Copy").actionPerform(null);
        TaskEditor editor = lastEditor();
        ((Task) editor.getItem()).setTaskName("Copy of " + task.getTaskName());

        Task copy = stored((Task) save(editor).getItem());
        assertEquals("Copy of " + task.getTaskName(), copy.getTaskName());
        assertEquals(List.of(executor.getLogin()), roleLogins(copy, "20-Executor"));
        // a started task's copy is New, with no process of the source's
        assertEquals(",New,", copy.getState());
        assertEquals(null, copy.getJbpmProcessId());
    }

    /** An executor picked in the roles table's cell after a Save is stored by the next Save and started. */
    @Test
    void anExecutorChangedAfterASaveIsStoredAndStartedForHim() throws Exception {
        User first = newUser(), second = newUser();
        TaskEditor editor = newTask(newUser(), first, null);
        Task task = (Task) editor.getItem();
        TsCardRolesFrame roles = (TsCardRolesFrame) editor.getComponentNN("cardRolesFrame");
        UUID row = roles.getTmpCardRoles().stream().filter(r -> "20-Executor".equals(r.getCode())).findFirst().orElseThrow().getId();
        com.vaadin.v7.ui.Table table = ((com.telsaria.cuba.gui.components.Table<?>) roles.getComponentNN("rolesTable"))
                .unwrap(com.vaadin.v7.ui.Table.class);
        CubaLookupPickerField<User> cell = (CubaLookupPickerField<User>) table.getColumnGenerator("user").generateCell(table, row, "user");
        save(editor);
        // the user picked in the cell's combo box, as the browser does
        Method picked = com.vaadin.ui.AbstractSingleSelect.class.getDeclaredMethod("setSelectedItem", Object.class, boolean.class);
        picked.setAccessible(true);
        picked.invoke(cell.getFieldInternal(), second, true);
        save(editor);
        assertEquals(List.of(second.getLogin()), roleLogins(task, "20-Executor"));

        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        openForm().getAction("windowCommit").actionPerform(null);
        assertEquals(List.of(second.getLogin()), openAssignees(task));
    }

    /** A stored attachment edited online by nobody may get a new version. */
    @Test
    void anAttachmentNobodyEditsOnlineMayGetANewVersion() throws Exception {
        User initiator = newUser();
        Task task = startTask(initiator, newUser(), null);
        ThesisCardAttachment attachment = context.getBean(Metadata.NAME, Metadata.class).create(ThesisCardAttachment.class);
        attachment.setName("report.txt");
        attachment.setCard(task);
        attachment = context.getBean(DataManager.NAME, DataManager.class).commit(attachment);

        assertFalse(context.getBean(ExternalDocEditingService.NAME, ExternalDocEditingService.class)
                .isActiveSessionExistsForMainOrLastVersion(attachment));
    }

    /** A task its initiator marks with the task list's star is listed in his Important cards. */
    @Test
    void aTaskMarkedWithTheListsStarIsListedInImportantCards() throws Exception {
        User initiator = newUser();
        Task task = startTask(initiator, newUser(), null);
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Window list = windowManager.openWindow(windowConfig().getWindowInfo("tm$Task.browse"), WindowManager.OpenType.NEW_TAB);
        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(list.getComponentNN("cardsTable"));
        for (Object listener : table.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(new ItemClickEvent(table, table.getItem(task.getId()),
                    task.getId(), "important", new MouseEventDetails()));
        }

        Window important = windowManager.openWindow(windowConfig().getWindowInfo("thesis$ImportantCards"),
                WindowManager.OpenType.NEW_TAB);
        Field importantTable = ImportantCardsWindow.class.getDeclaredField("importantTable");
        importantTable.setAccessible(true);
        assertTrue(((WebTable<?>) importantTable.get(important)).getDatasource().containsItem(task.getId()));
    }

    /** The task list's Gantt chart names the executor of a task its initiator started. */
    @Test
    void theGanttChartNamesTheTasksExecutor() throws Exception {
        User initiator = newUser(), executor = newUser();
        Task task = startTask(initiator, executor, null);
        Window list = login(initiator).openWindow(windowConfig().getWindowInfo("tm$Task.browse"), WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<GanttChartTask, UUID> gantt = list.getDsContext().get("ganttChartDs");
        gantt.refresh();
        assertTrue(gantt.getItem(task.getId()).getResourceName().contains(executor.getLogin()));
    }

    private static TaskPattern pattern(User executor) {
        return pattern(executor, null);
    }

    /** A pattern of the task process with its name, executor and type, stored. */
    private static TaskPattern pattern(User executor, TaskType type) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        TaskPattern pattern = metadata.create(TaskPattern.class);
        pattern.setTaskType(type);
        pattern.setPatternName("Monthly " + pattern.getId());
        pattern.setTaskName("Monthly report");
        pattern.setProc(context.getBean(DataManager.NAME, DataManager.class).load(new LoadContext<>(Proc.class)
                .setQuery(new LoadContext.Query("select p from wf$Proc p where p.code = :code").setParameter("code", "TaskManagement"))
                .setView("edit")));
        CardRole role = metadata.create(CardRole.class);
        role.setCard(pattern);
        role.setProcRole(pattern.getProc().getRoles().stream().filter(r -> "20-Executor".equals(r.getCode())).findFirst().orElseThrow());
        role.setCode("20-Executor");
        role.setUser(executor);
        role.setNotifyByEmail(true);
        role.setNotifyByCardInfo(true);
        context.getBean(DataManager.NAME, DataManager.class).commit(new CommitContext(pattern, role));
        return pattern;
    }

    /** The initiator's editor of a new task group with a row of the executor. */
    private static TaskGroupEditor newTaskGroup(User initiator, User executor) throws Exception {
        login(initiator);
        new CreateTaskGroup(true, "newTaskGroup", TaskGroupType.TASK_GROUP.getId(), new HashMap<>()).actionPerform(null);
        TaskGroupEditor editor = (TaskGroupEditor) AppUI.getCurrent().getScreens().getOpenWindows().stream()
                .filter(w -> "tm$TaskGroup.edit".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
        click(editor, "addTask");
        TaskGroupTask row = rows(editor).iterator().next();
        row.setDescr("Close the books");
        row.setUser(executor);
        return editor;
    }

    /** Clicks a button of the task group editor's rows frame. */
    private static void click(Window editor, String button) {
        ((Button) ((TaskGroupTaskFrame) editor.getComponentNN("taskGroupTasksFrame")).getComponentNN(button)).getAction().actionPerform(null);
    }

    private static Collection<TaskGroupTask> rows(Window editor) {
        return ((CollectionDatasource<TaskGroupTask, UUID>) editor.getDsContext().get("taskGroupTaskDs")).getItems();
    }

    /** The pattern chosen in the lookup of a From pattern action. */
    private static void pick(Action fromPattern, TaskPattern pattern) throws Exception {
        Method handler = fromPattern.getClass().getDeclaredMethod("createLookupHandler");
        handler.setAccessible(true);
        ((Consumer<Collection<TaskPattern>>) handler.invoke(fromPattern)).accept(List.of(pattern));
    }

    private static TaskEditor lastEditor() {
        return (TaskEditor) AppUI.getCurrent().getScreens().getOpenWindows().stream()
                .filter(TaskEditor.class::isInstance).reduce((first, second) -> second).orElseThrow(AssertionError::new);
    }

    private static TaskEditor save(TaskEditor editor) {
        actions(editor).getButtonAction("SAVE_ACTION").actionPerform(null);
        return editor;
    }

    /** The logins of the task's stored roles of the code. */
    private static List<String> roleLogins(Task task, String code) {
        return context.getBean(DataManager.NAME, DataManager.class).loadList(new LoadContext<>(CardRole.class)
                .setQuery(new LoadContext.Query("select r from wf$CardRole r where r.card.id = :card and r.code = :code")
                        .setParameter("card", task.getId()).setParameter("code", code)).setView("_local")).stream()
                .map(r -> r.getUser().getLogin()).collect(Collectors.toList());
    }

    private static AbstractWindow openForm() {
        return (AbstractWindow) AppUI.getCurrent().getScreens().getOpenWindows().stream()
                .filter(w -> w.getId() != null && w.getId().endsWith(".form")).findFirst().orElseThrow(AssertionError::new);
    }

    /** The roles of the start form's roles frame. */
    private static Collection<CardRole> formRoles(AbstractWindow form) {
        return ((TsCardRolesFrame) form.getComponentNN("cardRolesFrame")).getTmpCardRoles();
    }

    /** The due dates of the user's open assignments of the task. */
    private static List<Date> openDueDates(Task task, User user) {
        return context.getBean(DataManager.NAME, DataManager.class).loadList(new LoadContext<>(Assignment.class)
                .setQuery(new LoadContext.Query("select a from wf$Assignment a where a.card.id = :card and a.finished is null"
                        + " and a.user.id = :user").setParameter("card", task.getId()).setParameter("user", user.getId()))
                .setView("_local")).stream().map(a -> new Date(a.getDueDate().getTime())).collect(Collectors.toList());
    }

    /** The logins of the task's open assignments. */
    private static List<String> openAssignees(Task task) {
        return context.getBean(DataManager.NAME, DataManager.class).loadList(new LoadContext<>(Assignment.class)
                .setQuery(new LoadContext.Query("select a from wf$Assignment a where a.card.id = :card and a.finished is null")
                        .setParameter("card", task.getId())).setView("_local")).stream()
                .map(a -> a.getUser().getLogin()).collect(Collectors.toList());
    }

    /**
     * A new task made and started by the initiator in the editor (the roles frame makes its maker the initiator), with
     * its executor and (if given) controller, through the start form's OK.
     */
    private static Task startTask(User initiator, User executor, User controller) throws Exception {
        TaskEditor editor = newTask(initiator, executor, controller);
        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        openForm().getAction("windowCommit").actionPerform(null);
        Task task = (Task) editor.getItem();
        assertEquals(",Assigned,", stored(task).getState());
        return task;
    }

    /** The initiator's editor of a new task with its executor (if given) and controller (if given). */
    private static TaskEditor newTask(User initiator, User executor, User controller) throws Exception {
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        TaskEditor editor = (TaskEditor) windowManager.openEditor(windowConfig().getWindowInfo("tm$Task.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), WindowManager.OpenType.NEW_TAB);
        Task task = (Task) editor.getItem();
        task.setTaskName("Report " + task.getId());
        task.setReassignEnabled(true);
        Proc proc = task.getProc();
        TsCardRolesFrame roles = (TsCardRolesFrame) editor.getComponent("cardRolesFrame");
        if (executor != null)
            roles.addProcActor(proc, "20-Executor", executor, false, false);
        if (controller != null)
            roles.addProcActor(proc, "30-Controller", controller, false, false);
        return editor;
    }

    /** The user opens the stored task and takes the action, committing its form with the comment. */
    private static void step(User user, Task task, String action, String comment) throws Exception {
        TaskEditor editor = open(user, task);
        actions(editor).getButtonAction(action).actionPerform(null);
        AbstractWindow form = openForm();
        if (comment != null)
            ((TextArea) form.getComponentNN("commentText")).setValue(comment);
        form.getAction("windowCommit").actionPerform(null);
    }

    private static TaskEditor open(User user, Task task) throws Exception {
        return (TaskEditor) login(user).openEditor(windowConfig().getWindowInfo("tm$Task.edit"), stored(task),
                WindowManager.OpenType.NEW_TAB);
    }

    private static ThesisWebWindowManagerImpl login(User user) throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.login(context, user.getLogin(), "pw");
        AppUI ui = (AppUI) UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    /** A user of the Company group with the task roles, password "pw", made as admin. */
    private static User newUser() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        User user = metadata.create(User.class);
        user.setLogin("steps" + UUID.randomUUID().toString().substring(0, 8));
        user.setLoginLowerCase(user.getLogin());
        user.setName(user.getLogin());
        user.setActive(true);
        user.setGroup(dataManager.load(new LoadContext<>(Group.class)
                .setQuery(new LoadContext.Query("select g from sec$Group g where g.name = :name").setParameter("name", "Company"))));
        PasswordEncryption passwordEncryption = context.getBean(PasswordEncryption.NAME, PasswordEncryption.class);
        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), "pw"));
        user.setPasswordEncryption(passwordEncryption.getHashMethod());
        user = dataManager.commit(user);
        for (String roleName : new String[]{"task_initiator", "task_executor", "task_controller"}) {
            UserRole userRole = metadata.create(UserRole.class);
            userRole.setUser(user);
            userRole.setRole(dataManager.load(new LoadContext<>(Role.class)
                    .setQuery(new LoadContext.Query("select r from sec$Role r where r.name = :name").setParameter("name", roleName))));
            dataManager.commit(userRole);
        }
        return user;
    }

    /** The action of the last option dialog shown. */
    private static Action dialogAction(int index) throws Exception {
        Field actions = WebScreens.class.getDeclaredField("lastDialogActions");
        actions.setAccessible(true);
        return ((Action[]) actions.get(AppUI.getCurrent().getScreens()))[index];
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }

    private static ActionsFrame actions(Window editor) {
        return (ActionsFrame) editor.getComponent("actionsFrame");
    }

    private static Task stored(Task task) {
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("edit"));
    }
}
