/*
 * Opens a list of screens by their registered ids through the project window manager and checks
 * that each comes up under the id it was asked for. It then tests two screens' behaviour: the
 * project group lookup leaving out a moved group's subtree, and the reminder list turning a
 * duration into a reminder time before the due date. login adds the UI's top-level window to the
 * admin login, info resolves ids through WindowConfig, and params builds each screen's parameter
 * map. startedTask and group store the task and project groups the screens open on.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.entity.ProjectGroup;
import com.telsaria.thesis.core.entity.Reminder;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;
import com.telsaria.thesis.gui.app.core.lookup.SimpleLookup;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.global.TimeUnit;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The screens the code opens by ids that had no registration: each one a menu item or a button
 * reaches opens through the project's window manager; the project group lookup offers no group that would put the
 * moved group under itself.
 */
class OpenedByIdScreensTest extends WebScreensTestSupport {
    /**
     * Shorthand for the open type most of these screens use.
     */
    private static final WindowManager.OpenType DIALOG = WindowManager.OpenType.DIALOG;

    @Test
    void eachScreenAMenuItemOrButtonReachesOpensByItsId() throws Exception {
        ThesisWebWindowManagerImpl wm = login();
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        User admin = context.getBean(UserSessionSource.NAME, UserSessionSource.class).getUserSession().getUser();
        // The simple lookup is configured to list task patterns.
        SimpleLookup.LookupConfig patterns = new SimpleLookup.LookupConfig();
        patterns.setEntity("tm$TaskPattern");
        // An unsaved template task group with admin as its sub-creator, for the template editor.
        TaskGroup template = metadata.create(TaskGroup.class);
        template.setTemplate(true);
        template.setSubCreator(admin);

        // A LinkedHashMap keeps the screens opening in the order listed; each value is a Callable,
        // so nothing opens until the loop below calls it.
        Map<String, Callable<Window>> openers = new LinkedHashMap<>();
        openers.put("tm$ProjectGroup.lookup", () -> wm.openLookup(info("tm$ProjectGroup.lookup"), items -> {
        }, DIALOG, new HashMap<>()));
        // The task is started now, before any opener runs, since the reminder and reassignment
        // screens both open on it.
        Task task = startedTask(wm, admin);
        openers.put("tm$Reminder.browse", () -> wm.openWindow(info("tm$Reminder.browse"), DIALOG, params("card", task,
                "user", admin, "finishDate", new Date(), "toCommit", new ArrayList<>())));
        // findActiveAssignment runs only when this opener is called, after the task's process has
        // started.
        openers.put("reassignExecutor.form", () -> wm.openWindow(info("reassignExecutor.form"), DIALOG, params("card", task,
                "roleCode", "20-Executor", "secRole", "task_executor",
                "assignmentId", context.getBean(CardService.class).findActiveAssignment(task).getId())));
        openers.put("sys$SimpleLookup", () -> wm.openLookup(info("sys$SimpleLookup"), items -> {
        }, DIALOG, params("lookupConfig", patterns)));
        openers.put("sec$User.lookup", () -> wm.openLookup(info("sec$User.lookup"), items -> {
        }, DIALOG, new HashMap<>()));
        openers.put("sec$User.changeEmail", () -> wm.openEditor(info("sec$User.changeEmail"), admin, DIALOG));
        openers.put("customConditionEditor", () -> wm.openWindow(info("customConditionEditor"), DIALOG,
                params("condition", new CustomCondition())));
        openers.put("dynamicAttributesConditionEditor", () -> wm.openWindow(info("dynamicAttributesConditionEditor"),
                DIALOG, new HashMap<>()));
        openers.put("tm$TaskGroupPattern.browse", () -> wm.openWindow(info("tm$TaskGroupPattern.browse"),
                WindowManager.OpenType.NEW_TAB, new HashMap<>()));
        openers.put("tm$TaskGroupTemplate.edit", () -> wm.openEditor(info("tm$TaskGroupTemplate.edit"), template,
                WindowManager.OpenType.NEW_TAB, params("template", true)));
        openers.put("tm$ScheduleTrigger.edit", () -> wm.openEditor(info("tm$ScheduleTrigger.edit"),
                metadata.create(ScheduleTrigger.class), DIALOG));
        openers.put("about", () -> wm.openWindow(info("about"), DIALOG, new HashMap<>()));

        // Windows are not closed between openers, so each later screen opens with the earlier ones
        // still open. Each window's id must equal the id it was opened by, and the window must be
        // in the open-window list, with the id as the failure message.
        for (Map.Entry<String, Callable<Window>> opener : openers.entrySet()) {
            Window window = opener.getValue().call();
            assertEquals(opener.getKey(), window.getId());
            assertTrue(wm.getOpenWindows().contains(window), opener.getKey());
        }
    }

    /** Moving a group, the lookup leaves out the group and its subgroups (a group can't go under itself). */
    @Test
    void theProjectGroupLookupOffersNoGroupOfTheMovedGroupsSubtree() throws Exception {
        ThesisWebWindowManagerImpl wm = login();
        // moved is a root group with child beneath it, and other is a separate root group.
        ProjectGroup moved = group("Moved", null);
        ProjectGroup child = group("Child", moved);
        ProjectGroup other = group("Other", null);

        // The group parameter names the group being moved; the lookup's projectGroupDs is then
        // checked by id.
        Window.Lookup lookup = wm.openLookup(info("tm$ProjectGroup.lookup"), items -> {
        }, DIALOG, params("group", moved));

        HierarchicalDatasource<ProjectGroup, UUID> offered = lookup.getDsContext().get("projectGroupDs");
        // other must stay on offer, so the check can't pass with a lookup that offers nothing.
        assertTrue(offered.containsItem(other.getId()));
        assertFalse(offered.containsItem(moved.getId()));
        assertFalse(offered.containsItem(child.getId()));
    }

    /** A reminder before the due date is kept as a negative duration, its date that working time before the due date. */
    @Test
    void aReminderBeforeTheDueDateFallsThatWorkingTimeBeforeIt() throws Exception {
        ThesisWebWindowManagerImpl wm = login();
        User admin = context.getBean(UserSessionSource.NAME, UserSessionSource.class).getUserSession().getUser();
        // Tuesday 10:00; the working days are Monday to Friday, 9 to 18
        Date dueDate = new GregorianCalendar(2027, Calendar.JANUARY, 12, 10, 0).getTime();
        // The card is a new, unsaved task; finishDate is the due date the reminder is counted back
        // from.
        Window reminders = wm.openWindow(info("tm$Reminder.browse"), DIALOG, params("card",
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), "user", admin, "finishDate", dueDate,
                "toCommit", new ArrayList<>()));

        ((LookupField<TimeUnit>) reminders.getComponentNN("timeUnit")).setValue(TimeUnit.HOUR);
        ((TextField<Integer>) reminders.getComponentNN("duration")).setValue(2);
        // The duration is entered as a positive 2 in hours, and performing the add button's action
        // builds a reminder from them.
        Button add = reminders.getComponentNN("add");
        add.getAction().actionPerform(add);

        CollectionDatasource<Reminder, UUID> reminderDs = reminders.getDsContext().get("reminderDs");
        Reminder reminder = reminderDs.getItems().iterator().next();
        // Two working hours before Tuesday 10:00: 9:00 to 10:00 on Tuesday is one hour, and the
        // other is counted back from Monday's 18:00 end, giving Monday 17:00.
        assertEquals(-2, reminder.getDuration());
        assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 11, 17, 0).getTime(), reminder.getReminderDate());
    }

    private static ThesisWebWindowManagerImpl login() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // UI.getCurrent is cast to AppUI, whose app creates the top-level window for it before any
        // screen opens.
        AppUI ui = (AppUI) UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    private static com.telsaria.cuba.gui.config.WindowInfo info(String id) {
        return context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo(id);
    }

    /**
     * Reads the arguments as key, value pairs, so params("card", task, "user", admin) gives
     * {card=task, user=admin}. An odd count throws ArrayIndexOutOfBoundsException on the missing
     * value, a non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** A task started from its editor with admin its initiator and executor, as stored. */
    private static Task startedTask(ThesisWebWindowManagerImpl wm, User admin) {
        TaskEditor editor = (TaskEditor) wm.openEditor(info("tm$Task.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), WindowManager.OpenType.NEW_TAB);
        Task task = (Task) editor.getItem();
        // The task id in the name keeps each run's task apart.
        task.setTaskName("Reassigned " + task.getId());
        TsCardRolesFrame roles = (TsCardRolesFrame) editor.getComponent("cardRolesFrame");
        // admin is added under both role codes, and the reassignment opener later passes
        // 20-Executor as its role code.
        roles.addProcActor(task.getProc(), "10-Initiator", admin, false, false);
        roles.addProcActor(task.getProc(), "20-Executor", admin, false, false);
        ((ActionsFrame) editor.getComponent("actionsFrame")).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        ((AbstractWindow) wm.getOpenWindows().stream().filter(w -> "startTaskProcess.form".equals(w.getId())).findFirst()
                .orElseThrow(AssertionError::new)).getAction("windowCommit").actionPerform(null);
        // Once the start action has opened startTaskProcess.form and its windowCommit action has
        // run, the task is loaded back with the edit view instead of being taken from the editor;
        // if the form isn't open, AssertionError is thrown.
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("edit"));
    }

    private static ProjectGroup group(String name, ProjectGroup parent) {
        ProjectGroup group = context.getBean(Metadata.NAME, Metadata.class).create(ProjectGroup.class);
        // The id suffix makes each name unique; a null parent makes a root group.
        group.setName(name + " " + group.getId());
        group.setParentProjectGroup(parent);
        // Returns the instance DataManager gives back from the commit.
        return context.getBean(DataManager.NAME, DataManager.class).commit(group);
    }
}
