/*
 * Tests the project's reassign form and the mass reassignment form against data each test builds
 * for itself. newUser stores a user of the group Company with a unique login; startedTask deploys
 * a new one-state process, stores a task whose single card role names the given user, and starts
 * the process, so an open assignment waits in the approval state. The tests then change the user
 * through a form and check the result in the database: the card role through a fresh load, and the
 * assignment through openAssignmentUsers, which lists the users of the task's unfinished
 * assignments. The last test also reads the form's notifications through the window manager.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategyFactory;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.reassigncardroles.ReassignmentCardRolesFrame;
import com.telsaria.thesis.web.ui.forms.ThesisReassignForm;
import com.telsaria.thesis.web.ui.reassignment.ReassignmentForm;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The approver of a task in the approval state of its started process is changed through the project's reassign form
 * (thesis-reassign-form, as ReassignAction opens it): the card role holds the new user in the database, and the
 * state's open assignment is the new user's. The mass reassignment (reassignmentForm) moves such an assignment of one
 * user to another, its Show naming the user's group of tasks, and without the other user says that he is missing.
 */
class ReassignFormTest extends WebScreensTestSupport {

    /**
     * The form gets the task, its reassignment strategy and the strategy's reassign info; the new
     * user is set on the role in the form's frame and the form is committed.
     */
    @Test
    void theReassignFormGivesTheRoleToTheChosenUser() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataService dataService = context.getBean(DataService.NAME, DataService.class);
        // The user of the current session, the admin logged in just above; he approves the task
        // until the form moves the role.
        User admin = context.getBean(UserSessionSource.class).getUserSession().getUser();
        User reassignee = newUser("Reassignee");
        Task task = startedTask(admin);
        // The single card role startedTask put on the task, in the list it sets on the returned
        // task.
        CardRole role = task.getRoles().get(0);

        // The form and the strategy get the task as loaded from the database with the
        // participants-change-check view, not the in-memory task that startedTask returned.
        Task started = dataService.load(new LoadContext<>(Task.class).setId(task.getId()).setView(metadata.getViewRepository()
                .getView(Task.class, "participants-change-check")));
        ReassignmentStrategy<Task> strategy = context.getBean(ReassignmentStrategyFactory.class).getReassignmentStrategy(started);
        Map<String, Object> params = new HashMap<>();
        params.put("card", started);
        params.put("procContextCard", started);
        // The factory chose the strategy from the loaded task; its reassign info and the strategy
        // itself go to the form as parameters.
        params.put("reassignmentInfo", strategy.getReassignInfo());
        params.put("strategy", strategy);
        Window form = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("thesis-reassign-form"), WindowManager.OpenType.DIALOG, params);
        // The screen id thesis-reassign-form must resolve to the project's ThesisReassignForm.
        assertInstanceOf(ThesisReassignForm.class, form);
        ReassignmentCardRolesFrame frame = (ReassignmentCardRolesFrame) form.getComponent("cardRolesFrame");
        // The frame's roles datasource holds the task's roles; the role is found by its id, and
        // getItemNN fails the test if it is not there.
        frame.getRolesDs().getItemNN(role.getId()).setUser(reassignee);
        ((TextArea) form.getComponentNN("commentText")).setValue("on leave");
        // Committing through the window's windowCommit action, as its button would, is what stores
        // the change.
        form.getAction("windowCommit").actionPerform(form);

        // A fresh load with a view holding only user, so the assertion reads the stored role and
        // not an object the form changed in memory.
        CardRole stored = dataService.load(new LoadContext<>(CardRole.class).setId(role.getId())
                .setView(new View(CardRole.class).addProperty("user")));
        assertEquals(reassignee, stored.getUser());
        // the approval state's open assignment went with the role
        assertEquals(Collections.singletonList(reassignee), openAssignmentUsers(task));
    }

    /**
     * The admin is chosen as the target for the leaving user's task, and only that task's row is
     * checked before the form runs.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theMassReassignmentMovesAnAssignment() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User admin = context.getBean(UserSessionSource.class).getUserSession().getUser();
        // A fresh user, so the form's list for him holds the task started just below.
        User leaving = newUser("Leaving");
        Task task = startedTask(leaving);
        Window form = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("reassignmentForm"), WindowManager.OpenType.NEW_TAB, new HashMap<>());
        ((LookupField<User>) form.getComponentNN("lookupOldUserFieldId")).setValue(leaving);
        // Show offers all cards and the group of his tasks by its caption
        assertEquals(List.of(context.getBean(Messages.NAME, Messages.class).getMessage(ReassignmentForm.class, "all"), "Tasks"),
                new ArrayList<>(((LookupField<?>) form.getComponentNN("reassignmentFilter")).getOptionsMap().keySet()));
        // The raw cast is what the rawtypes warning above is suppressed for.
        CollectionDatasource<ReassignmentEntityInfo, UUID> infos = (CollectionDatasource) form.getDsContext().get("reassignmentDs");
        // Only the row whose entity is this task is checked; if the task is not listed,
        // orElseThrow fails the test.
        infos.getItems().stream().filter(info -> task.equals(info.getEntity())).findFirst().orElseThrow().setCheck(true);
        ((LookupField<User>) form.getComponentNN("lookupFieldId")).setValue(admin);
        ((ReassignmentForm) form).executeTask();

        // After executeTask the approval state's single open assignment belongs to the admin.
        assertEquals(Collections.singletonList(admin), openAssignmentUsers(task));
    }

    /**
     * Runs the mass reassignment with no target, once with the field never set and once set and
     * cleared, and expects the userNotFound message each time with the assignment left where it
     * was.
     */
    @Test
    @SuppressWarnings("unchecked")
    void theMassReassignmentWithoutATargetSaysTheUserIsMissing() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User leaving = newUser("Leaving");
        Task task = startedTask(leaving);
        Window form = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("reassignmentForm"), WindowManager.OpenType.NEW_TAB, new HashMap<>());
        ((LookupField<User>) form.getComponentNN("lookupOldUserFieldId")).setValue(leaving);
        // Unlike the previous test, the datasource's type is inferred from this declaration, so no
        // cast is needed.
        CollectionDatasource<ReassignmentEntityInfo, UUID> infos = form.getDsContext().get("reassignmentDs");
        infos.getItems().stream().filter(info -> task.equals(info.getEntity())).findFirst().orElseThrow().setCheck(true);
        // The expected text is read from the form's own messages, so the check does not depend on
        // the language in use.
        String userNotFound = context.getBean(Messages.NAME, Messages.class).getMessage(ReassignmentForm.class, "userNotFound");
        ((ReassignmentForm) form).executeTask();
        // The last notification the window manager recorded is the one this run of executeTask
        // produced.
        assertEquals(userNotFound, windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));

        // a target chosen and cleared again
        User admin = context.getBean(UserSessionSource.class).getUserSession().getUser();
        LookupField<User> target = (LookupField<User>) form.getComponentNN("lookupFieldId");
        target.setValue(admin);
        // Clearing the field after a value was chosen must count as missing, the same as never
        // choosing one.
        target.setValue(null);
        ((ReassignmentForm) form).executeTask();
        List<String> notifications = windowManager.getNotifications();
        // Two matching notifications, one for each run of executeTask without a target.
        assertEquals(2, notifications.stream().filter(userNotFound::equals).count());
        // Neither run moved the assignment: it is still the leaving user's.
        assertEquals(Collections.singletonList(leaving), openAssignmentUsers(task));
    }

    /** A user of the group Company. */
    private User newUser(String name) {
        // The user goes into the group named Company, loaded by a query on its name.
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataService dataService = context.getBean(DataService.NAME, DataService.class);
        LoadContext<Group> groups = new LoadContext<>(Group.class);
        groups.setQueryString("select g from sec$Group g where g.name = :name").setParameter("name", "Company");
        User user = metadata.create(User.class);
        // The login joins the lower-cased name and a UUID without hyphens, so every call makes a
        // distinct login: "Leaving" gives "leaving" followed by 32 hex digits.
        user.setLogin(name.toLowerCase() + UUID.randomUUID().toString().replace("-", ""));
        user.setName(name);
        user.setGroup(dataService.load(groups));
        dataService.commit(new CommitContext(user));
        return user;
    }

    /**
     * A task of a new process started into its approval state, whose approver (the executor's card role, which the
     * task's executor follows, and the open assignment) is the user.
     */
    private Task startedTask(User approverUser) throws Exception {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataService dataService = context.getBean(DataService.NAME, DataService.class);
        // One unique key serves as the process's name, code and jBPM key and as part of its
        // messages pack, so every call deploys and uses its own process.
        String key = "Reassign" + UUID.randomUUID().toString().replace("-", "");
        // The process runs from start to the custom Approval activity (class Assigner, with role
        // 20-Executor) and leaves it only by the approve transition to end, so once started it
        // stays in Approval.
        WebTestClient.deployProcess(key, "<process name=\"" + key + "\" xmlns=\"http://jbpm.org/4.2/jpdl\">"
                + "<start name=\"start\"><transition to=\"Approval\"/></start>"
                + "<custom name=\"Approval\" class=\"com.telsaria.workflow.core.activity.Assigner\">"
                + "<property name=\"role\"><string value=\"20-Executor\"/></property>"
                + "<transition name=\"approve\" to=\"end\"/></custom><end name=\"end\"/></process>");
        TsProc proc = metadata.create(TsProc.class);
        proc.setName(key);
        proc.setCode(key);
        proc.setJbpmProcessKey(key);
        proc.setMessagesPack("process." + key);
        proc.setParticipantsChangeEnabled(true);
        ProcRole approver = metadata.create(ProcRole.class);
        approver.setProc(proc);
        // The code must match the role named in the process definition above and the card role's
        // code below.
        approver.setCode("20-Executor");
        approver.setName("Approver");
        approver.setInvisible(false);
        // A single-user role: the card role below names exactly one user.
        approver.setMultiUser(false);
        Task task = metadata.create(Task.class);
        task.setProc(proc);
        task.setTaskName("Reassignment");
        // Process, role and task are committed together; the saved task is picked from the
        // returned entities by equality with the in-memory task.
        Task saved = (Task) dataService.commit(new CommitContext(proc, approver, task)).stream()
                .filter(task::equals).findFirst().orElseThrow();
        CardRole role = metadata.create(CardRole.class);
        role.setCard(saved);
        role.setProcRole(approver);
        role.setCode("20-Executor");
        role.setUser(approverUser);
        role.setSortOrder(1);
        // The card role belongs to the saved task and is committed together with it.
        saved.setRoles(new ArrayList<>(Collections.singletonList(role)));
        dataService.commit(new CommitContext(role, saved));
        // The process is started for the in-memory task, after the role that names the approver is
        // in the database.
        context.getBean(WfService.NAME, WfService.class).startProcess(task);
        // The returned task carries the role as well, so callers read it as
        // task.getRoles().get(0).
        task.setRoles(new ArrayList<>(Collections.singletonList(role)));
        return task;
    }

    /** The users of the task's open assignments. */
    private List<User> openAssignmentUsers(Task task) {
        // A view holding only the user, which is all the result needs.
        LoadContext<Assignment> open = new LoadContext<>(Assignment.class).setView(new View(Assignment.class).addProperty("user"));
        // An assignment counts as open while its finished value is null; the result is empty when
        // the task has none.
        open.setQueryString("select a from wf$Assignment a where a.card.id = :card and a.finished is null")
                .setParameter("card", task.getId());
        return context.getBean(DataService.NAME, DataService.class).loadList(open).stream().map(Assignment::getUser)
                .collect(Collectors.toList());
    }
}
