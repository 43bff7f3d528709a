/*
 * Web-layer tests of the task editor, opened by the id "tm$Task.edit" on a new Task through the
 * admin's window manager. Each test works the editor's fields, frames and Save action, then loads
 * the stored task back or reads the editor's components to check the result. Most tests first
 * create the top-level window of the current Vaadin UI. The field helper reads a controller's
 * private fields up its class chain by reflection, which lets the first test check what the screen
 * injected. The entity-log test turns logging of tasks on, polls for the log that the core writes
 * on its own thread, and removes the setting in finally.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.dynamicattributes.PropertyType;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.app.security.entitylog.EntityLogBrowser;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.LoggedAttribute;
import com.telsaria.cuba.security.entity.LoggedEntity;
import com.telsaria.cuba.web.gui.components.WebFragment;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.global.TimeUnit;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task editor opens by its id with its descriptor, its injected components and datasources set; a value
 * typed in its task type's attribute field is stored.
 */
class TaskEditorScreenTest extends WebScreensTestSupport {

    @Test
    void theTaskEditorOpensWithItsDescriptor() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Task task = metadata.create(Task.class);
        // the task comes with its process
        Proc proc = metadata.create(Proc.class);
        proc.setName("Task");
        proc.setCode("Task");
        task.setProc(proc);

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("tm$Task.edit"), task,
                WindowManager.OpenType.THIS_TAB);

        assertInstanceOf(TaskEditor.class, editor);
        assertSame(task, editor.getItem());
        // Each name must be a non-null field of the controller or its base classes; the name is
        // the failure message, and field throws AssertionError when no class declares it.
        for (String name : new String[]{"taskName", "fullDescr", "taskType", "finishDateTimePlan", "prioritiesDs",
                "taskTypesDs", "cardDs", "cardRolesDs", "attachmentsDs", "tabsheet", "taskmanService"}) {
            assertNotNull(field(editor, name), name);
        }
        // The injected field must be the very component the window returns for the same id.
        assertSame(editor.getComponent("taskName"), field(editor, "taskName"));
    }

    /** A value typed in the field of the task type's attribute on the Main tab is stored with the task. */
    @Test
    @SuppressWarnings("unchecked")
    void aCategoryAttributesValueTypedOnTheCardIsStored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        TaskType type = metadata.create(TaskType.class);
        // The type's own id in its name keeps it unique per run.
        type.setName("Contract task " + type.getId());
        type.setEntityType("tm$Task");
        CategoryAttribute attribute = metadata.create(CategoryAttribute.class);
        attribute.setCategory(type);
        attribute.setName("Contract number");
        attribute.setCode("contractNo");
        // The attribute is tied to the type and to tm$Task, the type's entity type, with order
        // number 1.
        attribute.setCategoryEntityType("tm$Task");
        attribute.setDataType(PropertyType.STRING);
        attribute.setOrderNo(1);
        Task task = metadata.create(Task.class);
        // The type and its attribute are committed together, and the committed TaskType is picked
        // from the results so the task refers to the stored type.
        task.setTaskType((TaskType) dataManager.commit(new CommitContext(type, attribute)).stream()
                .filter(TaskType.class::isInstance).findFirst().orElseThrow());

        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        // The name is set on the editor's item after the editor has opened.
        task.setTaskName("Contract check " + task.getId());
        // The Main tab's runtime-properties frame holds one field per attribute, using the
        // attribute's code as the field id.
        Frame frame = (Frame) editor.getComponentNN("runtimePropertiesFrameMain");
        ((TextField<String>) frame.getComponentNN("contractNo")).setValue("C-2026-17");
        ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);

        // setLoadDynamicAttributes(true) is needed for the attribute's value to be loaded; it is
        // then read by its code with a "+" prefix.
        Task stored = dataManager.load(new LoadContext<>(Task.class).setId(task.getId()).setView("_local")
                .setLoadDynamicAttributes(true));
        assertEquals("C-2026-17", stored.getValue("+contractNo"));
    }

    /**
     * A task's Duration typed with its unit (days) sets its Due date that many working days on and Save stores both; a
     * negative one is refused, the field cleared.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aTasksDurationSetsItsDueDateAndIsStored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        task.setTaskName("Timed " + task.getId());
        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        TextField<Integer> duration = (TextField<Integer>) editor.getComponentNN("duration");
        // "-1" typed into the Vaadin field must leave the duration empty.
        typeInto(duration.unwrap(com.vaadin.ui.TextField.class), "-1");
        assertNull(duration.getValue());
        // "2" typed next is the value that Save stores.
        typeInto(duration.unwrap(com.vaadin.ui.TextField.class), "2");
        ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);

        Task stored = context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("_local"));
        // The stored task has duration 2 and unit DAY, although the test set neither on the task
        // directly.
        assertEquals(Integer.valueOf(2), stored.getDuration());
        assertEquals(TimeUnit.DAY, stored.getTimeUnit());
        // The expected due date is the work calendar's interval of 2 days added to the task's
        // creation time, computed by the same service for the stored values.
        assertEquals(context.getBean(WorkCalendarService.NAME, WorkCalendarService.class)
                .addInterval(stored.getCreateDateTime(), 2, TimeUnit.DAY), stored.getFinishDateTimePlan());
    }

    /** A task whose main project is one of its projects opens in its editor, the Projects tab marking it. */
    @Test
    @SuppressWarnings("unchecked")
    void aTaskWithAMainProjectOpensInItsEditor() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Project project = metadata.create(Project.class);
        project.setName("Bridge " + project.getId());
        context.getBean(DataManager.NAME, DataManager.class).commit(project);
        Task task = metadata.create(Task.class);
        task.setTaskName("Survey " + task.getId());
        // The task's projects hold the project, which is also set as its main project, before the
        // editor opens.
        task.setProjects(new LinkedHashSet<>(Collections.singleton(project)));
        task.setProject(project);

        TaskEditor editor = (TaskEditor) windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);

        com.vaadin.v7.ui.Table table = ((Table<Project>) ((Frame) editor.getComponentNN("cardProjectsFrame"))
                .getComponentNN("cardProjectsTable")).unwrap(com.vaadin.v7.ui.Table.class);
        // The first visible column that has a generator is taken as the marking column;
        // orElseThrow fails if none has one.
        Object column = Arrays.stream(table.getVisibleColumns()).filter(c -> table.getColumnGenerator(c) != null)
                .findFirst().orElseThrow();
        // The cell generated for the project's row must be an Image whose theme resource is the
        // checked checkbox picture.
        Image mark = (Image) table.getColumnGenerator(column).generateCell(table, project.getId(), column);
        assertEquals("components/table/images/checkbox-checked.png", ((ThemeResource) mark.getSource()).getResourceId());
    }

    /**
     * With tm$Task logged in the entity log's setting, a task's editor opens and lists the task's change; a
     * change chosen on its Changes tab lists its attributes.
     */
    @Test
    @SuppressWarnings("unchecked")
    void withTasksLoggedATaskEditorOpensAndListsItsChange() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        // The entity log screen is opened as admin to add tm$Task to the logged entities.
        EntityLogBrowser entityLog = (EntityLogBrowser) windowManager.openWindow(windowConfig.getWindowInfo("entityLog"),
                WindowManager.OpenType.THIS_TAB);
        ((LookupField<String>) entityLog.getComponentNN("loggedEntityName")).setValue("tm$Task");
        // The setting is saved before the try, so finally removes it whatever the assertions do.
        entityLog.saveLoggedEntity();
        try {
            Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
            task.setTaskName("Logged " + task.getId());
            TaskEditor editor = (TaskEditor) windowManager.openEditor(windowConfig.getWindowInfo("tm$Task.edit"), task,
                    WindowManager.OpenType.THIS_TAB);
            ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);
            // The editor is opened again on the saved item and the task is renamed and saved,
            // giving a MODIFY entry alongside the first save's entry.
            editor = (TaskEditor) windowManager.openEditor(windowConfig.getWindowInfo("tm$Task.edit"),
                    editor.getItem(), WindowManager.OpenType.THIS_TAB);
            ((Task) editor.getItem()).setTaskName("Renamed " + task.getId());
            ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);

            // The fragment's owner is the EntityLogFrame controller, whose datasources list the
            // changes.
            EntityLogFrame frame = (EntityLogFrame) ((WebFragment) editor.getComponentNN("cardLogFrame")).getFrameOwner();
            CollectionDatasource<EntityLogItem, UUID> changes = frame.getDsContext().get("entityLogDs");
            // the core writes the log in a thread of its own
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(200);
                changes.refresh();
            } while (changes.getItems().isEmpty() && System.currentTimeMillis() < deadline);
            assertTrue(changes.getItems().stream().anyMatch(i -> i.getType() == EntityLogItem.Type.MODIFY
                    && i.getChanges().contains("Renamed " + task.getId())), String.valueOf(changes.getItems()));
            // a change lists the changed attributes only
            assertTrue(changes.getItems().stream().noneMatch(i -> i.getType() == EntityLogItem.Type.MODIFY
                    && i.getChanges().contains("createTs=")), String.valueOf(changes.getItems()));

            // a change chosen in the tab's table stays chosen and lists its attributes; another row chosen, its own
            Table<EntityLogItem> table = (Table<EntityLogItem>) frame.getComponentNN("entityLogTable");
            CollectionDatasource<EntityLogAttr, UUID> attributes = frame.getDsContext().get("entityLogAttrsDs");
            // The rename's change is chosen first, then the creation's; each must become the
            // datasource's current item, and the attributes datasource must show that change's
            // taskName value.
            for (String name : new String[]{"Renamed " + task.getId(), "Logged " + task.getId()}) {
                EntityLogItem change = changes.getItems().stream().filter(i -> i.getChanges().contains("taskName=" + name))
                        .findFirst().orElseThrow();
                table.setSelected(change);
                assertEquals(change.getId(), changes.getItem().getId());
                assertEquals(name, attributes.getItems().stream().filter(a -> "taskName".equals(a.getName())).findFirst()
                        .orElseThrow().getValue());
            }
        } finally {
            // the setting removed, so that the next run logs tm$Task anew
            DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
            LoadContext<LoggedAttribute> attributes = new LoadContext<>(LoggedAttribute.class).setView("_local");
            attributes.setQueryString("select a from sec$LoggedAttribute a where a.entity.name = 'tm$Task'");
            LoadContext<LoggedEntity> logged = new LoadContext<>(LoggedEntity.class).setView("_local");
            logged.setQueryString("select e from sec$LoggedEntity e where e.name = 'tm$Task'");
            // The task entity's logged attributes and the logged entity itself are removed in one
            // commit.
            CommitContext removal = new CommitContext();
            removal.getRemoveInstances().addAll(dataManager.loadList(attributes));
            removal.getRemoveInstances().addAll(dataManager.loadList(logged));
            dataManager.commit(removal);
        }
    }

    /**
     * Walks from the runtime class up through getSuperclass; the first class that declares the
     * name wins, so a subclass field hides a base class field of the same name.
     */
    private static Object field(Object controller, String name) throws IllegalAccessException {
        for (Class<?> c = controller.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(controller);
            } catch (NoSuchFieldException e) {
                // the base class's
            }
        }
        throw new AssertionError("No field " + name);
    }
}
