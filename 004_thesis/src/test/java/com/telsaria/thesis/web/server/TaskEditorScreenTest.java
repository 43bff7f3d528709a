package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.entity.Proc;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The task editor (issue 18) opens by its id with its descriptor, its injected components and datasources set. */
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
        for (String name : new String[]{"taskName", "fullDescr", "taskType", "finishDateTimePlan", "prioritiesDs",
                "taskTypesDs", "cardDs", "cardRolesDs", "attachmentsDs", "tabsheet", "taskmanService"}) {
            assertNotNull(field(editor, name), name);
        }
        assertSame(editor.getComponent("taskName"), field(editor, "taskName"));
    }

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
