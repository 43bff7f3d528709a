package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.CardSecurityFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A card editor's tabs that its controller fills (issue 64): a task's Security tab lists who may open it and its
 * Opening history who opened it and when, a sub-task's tree tab shows it with its parent (Open enabled on the parent's
 * row), its Dependent tasks tab the task made dependent on it; a tab the task type hides stays hidden.
 */
class CardTabsTest extends WebScreensTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void aTasksSecurityTabListsWhoMayOpenItAndItsOpeningHistoryWhoOpenedIt() throws Exception {
        Task task = save(null);

        TaskEditor editor = open(task);
        select(editor, "securityTab");
        CardSecurityFrame security = (CardSecurityFrame) editor.getComponentNN("securityFrame");
        assertTrue(security.getSecurityDs().getItems().stream().map(SecurityItem::getUser)
                .anyMatch(u -> "admin".equals(u.getLogin())));

        select(editor, "openHistoryTab");
        CollectionDatasource<ScreenHistoryEntity, ?> history = (CollectionDatasource<ScreenHistoryEntity, ?>)
                ((Frame) editor.getComponentNN("entityOpenHistoryFrame")).getDsContext().get("entityOpenHistoryDs");
        assertTrue(history.getItems().stream()
                .anyMatch(h -> "admin".equals(h.getUser().getLogin()) && h.getCreateTs() != null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theTreeTabShowsTheSubTaskAndTheDependentTasksTabTheDependentTask() throws Exception {
        Task task = save(null);
        Task subTask = save(t -> t.setParentCard(task));
        Task dependent = save(t -> t.setPrimaryTask(task));

        TaskEditor editor = open(subTask);
        select(editor, "taskTreeTab");
        Frame treeFrame = (Frame) editor.getComponentNN("cardTreeFrame");
        CollectionDatasource tree = treeFrame.getDsContext().get("cardTreeDs");
        assertTrue(tree.getItemIds().contains(task.getId()) && tree.getItemIds().contains(subTask.getId()));
        // choosing the parent's row enables Open
        Table treeTable = (Table) treeFrame.getComponentNN("cardTreeTable");
        treeTable.setSelected(tree.getItem(task.getId()));
        assertTrue(treeTable.getActionNN("edit").isEnabled());

        editor = open(task);

        select(editor, "taskDependentTab");
        CollectionDatasource<?, ?> dependents = ((Frame) editor.getComponentNN("taskDependentFrame")).getDsContext()
                .get("dependentTaskDs");
        assertTrue(dependents.getItemIds().contains(dependent.getId()));
    }

    @Test
    void aTabTheTaskTypeHidesStaysHidden() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        TaskType type = metadata.create(TaskType.class);
        type.setName("Quiet " + type.getId());
        type.setEntityType("tm$Task");
        type.setFieldsXml("<fields><field name=\"propertySecurityTab\" visible=\"false\"/></fields>");
        TaskType stored = context.getBean(DataManager.NAME, DataManager.class).commit(type);

        Task task = save(t -> t.setTaskType(stored));
        TaskEditor editor = open(task);

        TabSheet tabsheet = (TabSheet) editor.getComponentNN("tabsheet");
        assertFalse(tabsheet.getTab("securityTab").isVisible());
        assertTrue(tabsheet.getTab("openHistoryTab").isVisible());
    }

    /** The Comments tab's tree, all its rows shown, scrolls in a box of a set height above the text area (issue 86.1). */
    @Test
    void theCommentsScrollInABoxOfASetHeight() throws Exception {
        TaskEditor editor = open(save(null));
        select(editor, "cardCommentTab");
        Frame frame = (Frame) editor.getComponentNN("cardCommentFrame");
        com.vaadin.v7.ui.TreeTable tree = ((Table<?>) frame.getComponentNN("treeComment"))
                .unwrap(com.vaadin.v7.ui.TreeTable.class);
        // the search's close button shows only with the search field
        assertFalse(frame.getComponentNN("closeSearch").isVisible());
        com.vaadin.ui.Component box = tree;
        while (!java.util.Arrays.asList(box.getStyleName().split(" ")).contains("discussion-tree-scroll-box")) {
            box = box.getParent();
        }
        assertTrue(tree.getPageLength() == 0 && box.getStyleName().contains("v-scrollable") && box.getHeight() > 0
                && box.getHeightUnits() == com.vaadin.server.Sizeable.Unit.PIXELS);
    }

    /** A new task, given its name and what {@code fill} sets, saved by admin in its editor as its initiator and executor. */
    private static Task save(Consumer<Task> fill) throws Exception {
        ThesisWebWindowManagerImpl windowManager = login();
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        if (fill != null) {
            fill.accept(task);
        }
        TaskEditor editor = (TaskEditor) windowManager.openEditor(windowConfig().getWindowInfo("tm$Task.edit"), task,
                WindowManager.OpenType.NEW_TAB);
        task.setTaskName("Tabs " + task.getId());
        User admin = App.getInstance().getConnection().getSession().getUser();
        // the executor's row a dependent task starts with, else a new one
        CardRole executor = task.getRoles().stream().filter(r -> "20-Executor".equals(r.getCode())).findFirst()
                .orElseGet(() -> ((TsCardRolesFrame) editor.getComponent("cardRolesFrame"))
                        .addProcActor(task.getProc(), "20-Executor", admin, false, false));
        executor.setUser(admin);
        ((ActionsFrame) editor.getComponent("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("edit"));
    }

    private static TaskEditor open(Task task) throws Exception {
        return (TaskEditor) login().openEditor(windowConfig().getWindowInfo("tm$Task.edit"), task,
                WindowManager.OpenType.NEW_TAB);
    }

    private static void select(TaskEditor editor, String tab) {
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab(tab);
    }

    private static ThesisWebWindowManagerImpl login() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        AppUI ui = (AppUI) UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
