/*
 * Tests the employee screens through the admin's web window manager, and most tests install a
 * fresh ThesisAppMainWindow on the app before opening screens. Fixtures are built with Metadata
 * and stored with DataManager. Either the new employee's first department-position relation is
 * stored with it, or the relations list is cleared so only the employee row is stored. Screens are
 * driven by setting field values by component id and committing. The outcome is then read from
 * frame datasources, the window manager's open windows and notifications, or storage. The
 * double-click test calls the Vaadin table's item click listeners directly with a built event
 * instead of going through the client.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Position;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.employee.EmployeeEditor;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.v7.event.ItemClickEvent;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The employees' reference book as the window manager opens it: the editor (df$Employee.edit) commits a new
 * employee, named from its name parts, and the browser (df$Employee.browse) lists it (and the editor opens it again); it refuses an employee whose
 * user another employee has; a double click on a row of the browser's multi-select list, not selected before, opens its
 * employee; its Correspondence history tab lists the documents the employee sent; a post's position chosen
 * in its posts frame is stored.
 */
class EmployeeScreensTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAndTheBrowserListsTheNewEmployee() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // the main window the editor asks whether to refresh its user indicator (here one without an indicator)
        ((DocflowApp) App.getInstance()).setMainWindow(new ThesisAppMainWindow());
        // The same WindowConfig instance serves both the editor and the browser lookups below.
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Employee employee = context.getBean(Metadata.NAME, Metadata.class).create(Employee.class);

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Employee.edit"),
                employee, WindowManager.OpenType.THIS_TAB);
        // The screen id must resolve to the EmployeeEditor class, since later tests cast to it.
        assertInstanceOf(EmployeeEditor.class, editor);

        // Eight UUID characters make the last name unique, so the browser's filter below can match
        // only this employee.
        String lastName = "Smith" + UUID.randomUUID().toString().substring(0, 8);
        ((TextField) editor.getComponentNN("lastName")).setValue(lastName);
        ((TextField) editor.getComponentNN("firstName")).setValue("John");
        // The name field is derived from the parts: last name "Smith1a2b3c4d" and first name
        // "John" give "Smith1a2b3c4d J.".
        assertEquals(lastName + " J.", ((TextField) editor.getComponentNN("name")).getValue());
        // commit returns true only when the employee was stored, which the browser then lists.
        assertTrue(editor.commit());

        // NEW_TAB opens the browser beside the editor's tab.
        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("df$Employee.browse"),
                WindowManager.OpenType.NEW_TAB);
        // the list and its datasource are the browser's frame's
        CollectionDatasource<Employee, UUID> employeesDs = ((com.telsaria.cuba.gui.components.Frame) browser.getComponentNN("frame"))
                .getDsContext().get("employeesDs");
        // orElse(null) makes a missing row fail the id comparison below instead of throwing.
        Employee listed = employeesDs.getItems().stream()
                .filter(e -> lastName.equals(e.getLastName())).findFirst().orElse(null);
        // The in-memory employee's id is compared, so the listed row must be the stored copy of
        // the instance the editor committed.
        assertEquals(employee.getId(), listed == null ? null : listed.getId());

        // the stored employee opens in the editor with its posts
        Window.Editor reopened = windowManager.openEditor(windowConfig.getWindowInfo("df$Employee.edit"),
                listed, WindowManager.OpenType.THIS_TAB);
        // The reopened editor's post datasource holds one row: the post the new employee had when
        // it was created.
        assertEquals(1, ((CollectionDatasource<?, ?>) reopened.getDsContext().get("employeeDepartmentPositionDs")).size());
    }

    @Test
    void anEmployeeIsNotSavedWithAUserAnotherEmployeeHas() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((DocflowApp) App.getInstance()).setMainWindow(new ThesisAppMainWindow());
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // a user and the employee who has it
        TsUser user = metadata.create(TsUser.class);
        user.setLogin("emp" + UUID.randomUUID().toString().substring(0, 8));
        user.setName("Linked user");
        // The user gets the logged-in admin's group.
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        dataManager.commit(user);
        Employee first = metadata.create(Employee.class);
        first.setName("First " + user.getLogin());
        first.setUser(user);
        // With the relations cleared, the commit stores only the employee and its user link.
        first.getEmployeeDepartmentPositionRelations().clear();
        dataManager.commit(first);

        Employee second = metadata.create(Employee.class);
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Employee.edit"),
                second, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("name")).setValue("Second " + user.getLogin());
        ((LookupPickerField) editor.getComponentNN("user")).setValue(user);
        // commitAndClose is expected to be refused because the chosen user already belongs to the
        // first employee.
        editor.commitAndClose();

        assertTrue(windowManager.getOpenWindows().contains(editor));
        // The last notification must equal the editor's "relatedMsg" message.
        assertEquals(((EmployeeEditor) editor).getMessage("relatedMsg"),
                windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
        // No row exists with the second employee's id, so the refused commit stored nothing.
        assertNull(dataManager.load(new LoadContext<>(Employee.class).setId(second.getId())));
    }

    @Test
    void anEmployeesCorrespondenceHistoryListsTheDocumentHeSent() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((DocflowApp) App.getInstance()).setMainWindow(new ThesisAppMainWindow());
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Employee employee = metadata.create(Employee.class);
        employee.setName("Sender " + UUID.randomUUID());
        // Clearing the relations keeps the commit to the employee row alone.
        employee.getEmployeeDepartmentPositionRelations().clear();
        dataManager.commit(employee);
        LoadContext<DocKind> kinds = LoadContext.create(DocKind.class).setView("_local");
        // The kind is looked up by the simple document type's name written into the query.
        kinds.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'");
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class)
                .createDocument(dataManager.load(kinds), null, false);
        // The new office data names the employee as sender, and that link is what the history
        // check below relies on.
        DocOfficeData officeData = metadata.create(DocOfficeData.class);
        officeData.setDoc(doc);
        officeData.setSender(employee);
        doc.setDocOfficeData(officeData);
        // The document and its office data are stored together in one commit.
        dataManager.commit(new CommitContext(doc, officeData));

        // The employee is reloaded with the _local view, so the editor opens a stored instance.
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Employee.edit"), dataManager.reload(employee, "_local"), WindowManager.OpenType.THIS_TAB);
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab("correspondenceHistoryTab");
        // After the tab is selected, historyDs is taken from the history frame's own datasource
        // context.
        CollectionDatasource<?, UUID> history = ((Frame) editor.getComponentNN("correspondenceHistoryFrame"))
                .getDsContext().get("historyDs");
        // The history datasource is checked by the document's id.
        assertTrue(history.containsItem(doc.getId()));
    }

    @Test
    void aPostsPositionChosenInTheEditorIsStored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((DocflowApp) App.getInstance()).setMainWindow(new ThesisAppMainWindow());
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Position position = metadata.create(Position.class);
        position.setName("Clerk " + UUID.randomUUID());
        dataManager.commit(position);
        Employee employee = metadata.create(Employee.class);
        employee.setName("Posted " + UUID.randomUUID());
        // The employee is stored with its default post, which the posts frame then shows for
        // editing.
        dataManager.commit(new CommitContext(employee, employee.getEmployeeDepartmentPositionRelations().get(0)));

        // the stored employee's main post gets the position in the posts frame, and OK stores it
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Employee.edit"), dataManager.reload(employee, "_local"), WindowManager.OpenType.THIS_TAB);
        ((LookupPickerField) ((Frame) editor.getComponentNN("employeeDepartmentFrame")).getComponentNN("positionField_1"))
                .setValue(position);
        // commitAndClose stores the employee together with the post edited in the frame.
        editor.commitAndClose();

        // The "edit" view is used so the relations and position are loaded for the checks.
        Employee stored = dataManager.load(new LoadContext<>(Employee.class).setId(employee.getId()).setView("edit"));
        assertEquals(position, stored.getEmployeeDepartmentPositionRelations().get(0).getPosition());
        // The employee's own position must match the position chosen on its main post.
        assertEquals(position, stored.getPosition());
    }

    @Test
    void aDoubleClickOnAnUnselectedRowOfTheMultiSelectListOpensItsEmployee() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((DocflowApp) App.getInstance()).setMainWindow(new ThesisAppMainWindow());
        Employee employee = context.getBean(Metadata.NAME, Metadata.class).create(Employee.class);
        employee.setName("Clicked " + UUID.randomUUID());
        context.getBean(DataManager.NAME, DataManager.class)
                .commit(new CommitContext(employee, employee.getEmployeeDepartmentPositionRelations().get(0)));
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Employee.browse"), WindowManager.OpenType.NEW_TAB);
        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(((Frame) browser.getComponentNN("frame"))
                .getComponentNN("employeesTable"));
        // The list must allow several selected rows, the case in which the double click is tested.
        assertTrue(table.isMultiSelect());

        MouseEventDetails doubleClick = new MouseEventDetails();
        doubleClick.setType(2);
        // Each registered item click listener gets an event on the employee's row, which was never
        // selected beforehand.
        for (Object listener : table.getListeners(ItemClickEvent.class)) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(new ItemClickEvent(table, table.getItem(employee.getId()),
                    employee.getId(), null, doubleClick));
        }

        // reduce keeps the last element, which is the newest open window.
        Window opened = windowManager.getOpenWindows().stream().reduce((first, last) -> last).orElseThrow();
        // The newest window must be an EmployeeEditor on the clicked employee.
        assertEquals(employee, ((EmployeeEditor) opened).getItem());
    }
}
