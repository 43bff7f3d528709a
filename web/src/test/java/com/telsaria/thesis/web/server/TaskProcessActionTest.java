package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.attachments.AttachmentsMultiUploader;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.ThesisProcessAction;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.thesis.web.ui.task.TaskResolutionForm;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task process run from the task editor as the window manager opens it: the editor's start button starts the
 * default task process (through its start form), and an action of the started process, through its resolution form, takes the transition.
 */
class TaskProcessActionTest extends WebScreensTestSupport {

    @Test
    void aTransitionThroughTheResolutionFormMovesTheStoredTask() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        Task task = startedTask(windowManager);
        ((AbstractWindow) takeIntoWork(windowManager, task)).getAction("windowCommit").actionPerform(null);

        assertEquals(",InWork,", stored(task).getState());
    }

    /** Take into work's Attachments > Files: the uploaded file is listed in the form and stored on the task at its OK. */
    @Test
    void aFileUploadedInTheResolutionFormIsStoredOnTheTask() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        Task task = startedTask(windowManager);
        AbstractWindow form = (AbstractWindow) takeIntoWork(windowManager, task);
        PopupButton add = (PopupButton) form.getComponentNN("createAttachBtn");
        assertEquals("Files", add.getAction("multiupload").getCaption());

        add.getAction("multiupload").actionPerform(add);
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        AttachmentsMultiUploader uploader = (AttachmentsMultiUploader) windows.get(windows.size() - 1);
        CardAttachmentsFrameTest.upload(uploader.getComponentNN("multiUpload"), "minutes.txt",
                "minutes".getBytes(StandardCharsets.UTF_8));
        uploader.commitAndClose();
        assertEquals(1, ((Table) form.getComponentNN("attachmentsTable")).getDatasource().size());
        form.getAction("windowCommit").actionPerform(null);

        LoadContext<CardAttachment> stored = new LoadContext<>(CardAttachment.class).setView("_local");
        stored.setQueryString("select a from wf$CardAttachment a where a.card.id = :card").setParameter("card", task.getId());
        assertEquals(List.of("minutes 1"), context.getBean(DataManager.NAME, DataManager.class).loadList(stored)
                .stream().map(a -> a.getName() + " " + a.getVersionNum()).toList());
    }

    /** Take into work's Attachments popup, open, goes with the form's Cancel: no popup is left over the task editor. */
    @Test
    void theResolutionFormsAttachmentsPopupClosesWithTheForm() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        AbstractWindow form = (AbstractWindow) takeIntoWork(windowManager, startedTask(windowManager));
        PopupButton add = (PopupButton) form.getComponentNN("createAttachBtn");
        add.setPopupVisible(true);
        assertTrue(UI.getCurrent().getWindows().stream().anyMatch(w -> w.getStyleName().contains("popupbutton-popup")));

        form.getAction("windowClose").actionPerform(null);

        assertTrue(UI.getCurrent().getWindows().stream().noneMatch(w -> w.getStyleName().contains("popupbutton-popup")));
    }

    /** Take into work's Attachments popup closed by a press in the Comment box: the popup's script gives the focus back
     *  to the box when the closing popup has moved it to the form's window. */
    @Test
    void thePressThatClosesTheAttachmentsPopupKeepsItsFocus() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        AbstractWindow form = (AbstractWindow) takeIntoWork(windowManager, startedTask(windowManager));
        JavaScript.getCurrent().retrievePendingRpcCalls();
        ((PopupButton) form.getComponentNN("createAttachBtn")).setPopupVisible(true);

        assertTrue(JavaScript.getCurrent().retrievePendingRpcCalls().stream()
                .anyMatch(call -> call.getParameters()[0].toString().contains("addEventListener('focusin'")));
    }

    /** A dialog takes the size its controller gives it: Take into work's form 450 px high, a bank's editor
     *  630 px wide. */
    @Test
    void aDialogTakesTheSizeItsControllerGivesIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        VerticalLayout form = takeIntoWork(windowManager, startedTask(windowManager)).unwrap(VerticalLayout.class);
        assertEquals(450f, form.getParent().getHeight());

        Window bankEditor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Bank.edit"), context.getBean(Metadata.NAME, Metadata.class).create(Bank.class),
                WindowManager.OpenType.DIALOG);
        assertEquals(630f, bankEditor.unwrap(VerticalLayout.class).getParent().getWidth());
    }

    /** A new task started as the main window's "New task" button opens it, admin its initiator and executor. */
    private static Task startedTask(ThesisWebWindowManagerImpl windowManager) {
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);

        // a new task as the main window's "New task" button opens it: it gets the default task process
        TaskEditor editor = (TaskEditor) windowManager.openEditor(windowConfig.getWindowInfo("tm$Task.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Task.class), WindowManager.OpenType.NEW_TAB);
        Task task = (Task) editor.getItem();
        Proc proc = task.getProc();
        assertEquals("TaskManagement", proc.getCode());
        task.setTaskName("Report " + task.getId());
        TsCardRolesFrame roles = (TsCardRolesFrame) editor.getComponent("cardRolesFrame");
        com.telsaria.cuba.security.entity.User admin = context.getBean(UserSessionSource.NAME, UserSessionSource.class)
                .getUserSession().getUser();
        roles.addProcActor(proc, "10-Initiator", admin, false, false);
        roles.addProcActor(proc, "20-Executor", admin, false, false);

        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        AbstractWindow startForm = (AbstractWindow) windowManager.getOpenWindows().stream()
                .filter(w -> "startTaskProcess.form".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
        // a roles table of no height is 15 rows tall: the form's OK would fall below a 1000 px page
        assertTrue(((Frame) startForm.getComponentNN("cardRolesFrame")).getComponentNN("rolesTable").getHeight() > 0);
        startForm.getAction("windowCommit").actionPerform(null);
        assertEquals(",Assigned,", stored(task).getState());
        return task;
    }

    /** The stored task's Take into work, from its reopened editor: its resolution form. */
    private static Window takeIntoWork(ThesisWebWindowManagerImpl windowManager, Task task) {
        TaskEditor reopened = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), stored(task), WindowManager.OpenType.NEW_TAB);
        ThesisProcessAction takeIntoWork = (ThesisProcessAction) actions(reopened).getButtonAction("Assigned.Ok");
        takeIntoWork.actionPerform(null);
        Window form = windowManager.getOpenWindows().stream()
                .filter(w -> "taskResolution.form".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
        assertInstanceOf(TaskResolutionForm.class, form);
        return form;
    }

    /** The default task type requires the name: the start is refused with the name's message and nothing is stored. */
    @Test
    void aNewTaskWithoutItsNameIsNotStarted() throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), context.getBean(Metadata.NAME, Metadata.class).create(Task.class),
                WindowManager.OpenType.NEW_TAB);

        actions(editor).getButtonAction("START_PROCESS_ACTION").actionPerform(null);

        assertEquals("Name is required", windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
        assertNull(stored((Task) editor.getItem()));
    }

    /** Admin logged in, the main window open as after the login (a committed card reloads its folders). */
    private static ThesisWebWindowManagerImpl login() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        AppUI ui = (AppUI) UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    private static ActionsFrame actions(TaskEditor editor) {
        return (ActionsFrame) editor.getComponent("actionsFrame");
    }

    private static Task stored(Task task) {
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("edit"));
    }
}
