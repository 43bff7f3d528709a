package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.employee.EmployeeEditor;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The employees' reference book (issue 20) as the window manager opens it: the editor (df$Employee.edit) commits a new
 * employee, named from its name parts, and the browser (df$Employee.browse) lists it.
 */
class EmployeeScreensTest {

    private static ApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        context = WebTestClient.start();
    }

    @AfterEach
    void unbind() {
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
    }

    @Test
    void theEditorCommitsAndTheBrowserListsTheNewEmployee() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // the main window, as after the login (the editor refreshes its user indicator)
        App.getInstance().createTopLevelWindow(AppUI.getCurrent());
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Employee employee = context.getBean(Metadata.NAME, Metadata.class).create(Employee.class);

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Employee.edit"),
                employee, WindowManager.OpenType.THIS_TAB);
        assertInstanceOf(EmployeeEditor.class, editor);

        String lastName = "Smith" + UUID.randomUUID().toString().substring(0, 8);
        ((TextField) editor.getComponentNN("lastName")).setValue(lastName);
        ((TextField) editor.getComponentNN("firstName")).setValue("John");
        assertEquals(lastName + " J.", ((TextField) editor.getComponentNN("name")).getValue());
        assertTrue(editor.commit());

        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("df$Employee.browse"),
                WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<Employee, UUID> employeesDs = browser.getDsContext().get("employeesDs");
        Employee listed = employeesDs.getItems().stream()
                .filter(e -> lastName.equals(e.getLastName())).findFirst().orElse(null);
        assertEquals(employee.getId(), listed == null ? null : listed.getId());
    }
}
