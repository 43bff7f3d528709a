/*
 * Tests the document transfer log through the admin's web window manager, using the inherited
 * context to get beans. Documents come from DocCreatorHelper with a kind loaded by type name, and
 * employees come from Metadata and are stored with their first department-position relation.
 * Originals are either committed directly or entered through the log frame's create action. The
 * tests check the log frame's table actions in the simple document editor and the log editor's
 * refusal of a second unreturned original. They also check that entries added in the frame reach
 * storage only when the document editor commits, and that a refused commit stores none of them.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocTransferLog;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.enums.TransferLogType;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.doctransferlog.DocTransferLogFrame;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transfer log of a document's originals and copies: its frame (docTransferLogFrame) shows in the document editor
 * with its create, edit and remove actions; its editor (df$DocTransferLog.edit) does not hand out an original while
 * another one is still out; a stored document opens with its log's entries.
 */
class DocTransferLogScreensTest extends WebScreensTestSupport {

    @Test
    void theTransferLogFrameShowsInTheDocumentEditor() throws Exception {
        // loginAdmin returns the window manager whose open windows and notifications the
        // assertions below read.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);

        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"),
                newDoc(), WindowManager.OpenType.THIS_TAB);

        // Components inside the frame are reached with a dotted "frame.component" path, as in the
        // next lookup.
        assertInstanceOf(DocTransferLogFrame.class, editor.getComponent("docTransferLogFrame"));
        Table<?> table = (Table<?>) editor.getComponentNN("docTransferLogFrame.docTransferLogTable");
        // Each action name is also the assertion message, so a failure names the missing action.
        for (String action : new String[]{"create", "edit", "remove"}) {
            assertNotNull(table.getAction(action), action);
        }
        assertNotNull(table.getButtonsPanel());
    }

    @Test
    void anOriginalIsNotHandedOutTwice() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Doc doc = newDoc();
        Employee employee = newEmployee(metadata);
        // The document, its office data, the employee with its post and one unreturned original
        // are stored, so an original is already out before the editor opens.
        commitHandedOut(doc, employee);

        // The editor gets a second, unstored original for the same office data and employee.
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$DocTransferLog.edit"),
                original(metadata, doc.getDocOfficeData(), employee), WindowManager.OpenType.THIS_TAB);
        // The commit is expected to be refused, so the window must remain among the open windows.
        editor.commitAndClose();

        assertTrue(windowManager.getOpenWindows().contains(editor), "the editor stays open");
        List<String> notifications = windowManager.getNotifications();
        // Only the last notification is compared; an empty list would throw here instead of
        // failing the assertion.
        assertEquals("The original is already issued", notifications.get(notifications.size() - 1));
    }

    @Test
    void aStoredDocumentOpensWithItsTransferLog() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc();
        Employee employee = newEmployee(context.getBean(Metadata.NAME, Metadata.class));
        // The stored Doc from the commit result is opened, not the local instance, so the editor
        // loads its persisted log.
        Doc stored = (Doc) commitHandedOut(doc, employee).stream().filter(e -> e instanceof Doc).findFirst().orElseThrow();

        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored,
                WindowManager.OpenType.THIS_TAB);

        Table<?> table = (Table<?>) editor.getComponentNN("docTransferLogFrame.docTransferLogTable");
        // commitHandedOut stored exactly one entry for this document, so the first item is that
        // entry.
        DocTransferLog log = (DocTransferLog) table.getDatasource().getItems().iterator().next();
        assertEquals(employee.getName(), log.getEmployee().getName());
    }

    /**
     * The log is the office data's nested list: the hand-over's OK puts an original in the list and the
     * document's Save stores it; a second original not returned is refused at the Save, and nothing of it is stored.
     */
    @Test
    void theDocumentsSaveStoresTheLogAndRefusesASecondOriginal() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Doc doc = newDoc();
        doc.setTheme("Hand-overs");
        Employee employee = newEmployee(metadata);
        // No log entry is committed here, so the document starts with an empty transfer log.
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(doc);
        commitContext.addInstanceToCommit(doc.getDocOfficeData());
        commitContext.addInstanceToCommit(employee);
        commitContext.addInstanceToCommit(employee.getEmployeeDepartmentPositionRelations().get(0));
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Set<Entity> committed = dataManager.commit(commitContext);
        Doc stored = (Doc) committed.stream().filter(e -> e instanceof Doc).findFirst().orElseThrow();
        Employee holder = (Employee) committed.stream().filter(e -> e instanceof Employee).findFirst().orElseThrow();
        // The stored document is opened, so the office data id that handOverTwice queries by is
        // the persisted one.
        handOverTwice(windowManager, windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored,
                WindowManager.OpenType.THIS_TAB), holder);
    }

    /** A new meeting has its office data: its hand-overs are listed and stored as a document's. */
    @Test
    void aNewMeetingsSaveStoresItsLogAndRefusesASecondOriginal() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Employee employee = newEmployee(context.getBean(Metadata.NAME, Metadata.class));
        // Only the employee and its first post are stored; the stored copy from the result becomes
        // the holder of the originals.
        Employee holder = (Employee) context.getBean(DataManager.NAME, DataManager.class).commit(new CommitContext(employee,
                employee.getEmployeeDepartmentPositionRelations().get(0))).stream().filter(e -> e instanceof Employee).findFirst().orElseThrow();
        // The meeting is opened unsaved; handOverTwice reads its office data id, so the document
        // creator must have given it office data.
        handOverTwice(windowManager, windowManager.openEditor(windowConfig().getWindowInfo("df$MeetingDoc.edit"),
                newDoc("df$MeetingDoc"), WindowManager.OpenType.THIS_TAB), holder);
    }

    /**
     * A hand-over removed before it is saved, on a document the editor has saved: the later Saves store the
     * document (the office data merged is the one stored, not the one the editor began with).
     */
    @Test
    void aHandOverRemovedBeforeTheSaveLeavesTheLaterSavesWorking() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc();
        doc.setTheme("Hand-overs");
        Employee employee = newEmployee(context.getBean(Metadata.NAME, Metadata.class));
        Set<Entity> committed = context.getBean(DataManager.NAME, DataManager.class).commit(new CommitContext(employee,
                employee.getEmployeeDepartmentPositionRelations().get(0)));
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), doc,
                WindowManager.OpenType.THIS_TAB);
        // This first Save stores the new document before any hand-over exists.
        assertTrue(editor.commit());
        Table table = (Table) editor.getComponentNN("docTransferLogFrame.docTransferLogTable");
        // Performing the create action with a null event opens the hand-over editor on a new log
        // entry.
        table.getActionNN("create").actionPerform(null);
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        // The newest open window is taken to be the hand-over editor that the create action
        // opened.
        Window.Editor handOver = (Window.Editor) windows.get(windows.size() - 1);
        ((DocTransferLog) handOver.getItem()).setType(TransferLogType.ORIGINAL);
        ((DocTransferLog) handOver.getItem()).setEmployee((Employee) committed.stream().filter(e -> e instanceof Employee).findFirst().orElseThrow());
        // The hand-over's OK only adds the entry to the table's datasource; nothing is stored yet.
        handOver.commitAndClose();
        // the remove action's OK
        table.getDatasource().removeItem((Entity) table.getDatasource().getItems().iterator().next());

        // The result of this Save is not asserted; only the later Save after the theme change must
        // succeed.
        editor.commit();
        ((Doc) editor.getItem()).setTheme("Saved again");
        assertTrue(editor.commit());
        // Reloading with the _local view reads the theme from storage, so this proves the last
        // Save reached the database.
        assertEquals("Saved again", context.getBean(DataManager.NAME, DataManager.class).reload(doc, "_local").getTheme());
    }

    /** An original handed to the holder twice in the editor's transfer log, each OK followed by the editor's Save. */
    private static void handOverTwice(ThesisWebWindowManagerImpl windowManager, Window.Editor editor, Employee holder) {
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Table<?> table = (Table<?>) editor.getComponentNN("docTransferLogFrame.docTransferLogTable");
        // The query counts stored log rows for this document's office data and is rerun on each
        // pass to see what the Saves stored.
        LoadContext<DocTransferLog> logs = LoadContext.create(DocTransferLog.class).setView("_local");
        logs.setQueryString("select d from df$DocTransferLog d where d.docOfficeData.id = :id")
                .setParameter("id", ((Doc) editor.getItem()).getDocOfficeData().getId());

        // handedOut counts the originals added to the table so far: 1 on the first pass, 2 on the
        // second.
        for (int handedOut = 1; handedOut <= 2; handedOut++) {
            table.getActionNN("create").actionPerform(null);
            List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
            Window.Editor handOver = (Window.Editor) windows.get(windows.size() - 1);
            ((DocTransferLog) handOver.getItem()).setType(TransferLogType.ORIGINAL);
            ((DocTransferLog) handOver.getItem()).setEmployee(holder);
            handOver.commitAndClose();

            // The table holds every added entry, stored or not: one after the first OK, two after
            // the second.
            assertEquals(handedOut, table.getDatasource().getItems().size());
            // Before the Save, storage holds handedOut - 1 rows: 0 on the first pass and 1 on the
            // second.
            assertEquals(handedOut - 1, dataManager.loadList(logs).size(), "nothing stored before the Save");
            // The Save succeeds only on the first pass; on the second, the first original is still
            // out, so commit returns false.
            assertEquals(handedOut == 1, editor.commit());
            // Storage holds one row after either pass, because the refused second Save stores
            // nothing of the new entry.
            assertEquals(1, dataManager.loadList(logs).size());
        }
        List<String> notifications = windowManager.getNotifications();
        // The message is matched with contains, so extra text around it still passes.
        assertTrue(notifications.get(notifications.size() - 1).contains("The original is already issued"));
    }

    private static Employee newEmployee(Metadata metadata) {
        Employee employee = metadata.create(Employee.class);
        // A random UUID keeps names distinct between tests that share the same store.
        employee.setName("Employee " + UUID.randomUUID());
        return employee;
    }

    /** Stores the document, the employee and the document's original handed to the employee; the stored instances. */
    private static Set<Entity> commitHandedOut(Doc doc, Employee employee) {
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(doc);
        commitContext.addInstanceToCommit(doc.getDocOfficeData());
        commitContext.addInstanceToCommit(employee);
        // the new employee's main post, persisted with it
        commitContext.addInstanceToCommit(employee.getEmployeeDepartmentPositionRelations().get(0));
        // The original references the same office data and employee instances added above, so the
        // whole set is stored in one commit.
        commitContext.addInstanceToCommit(original(context.getBean(Metadata.NAME, Metadata.class), doc.getDocOfficeData(), employee));
        return context.getBean(DataManager.NAME, DataManager.class).commit(commitContext);
    }

    /** An original of the document handed to the employee, not returned. */
    private static DocTransferLog original(Metadata metadata, DocOfficeData docOfficeData, Employee employee) {
        DocTransferLog log = metadata.create(DocTransferLog.class);
        log.setDocOfficeData(docOfficeData);
        log.setType(TransferLogType.ORIGINAL);
        log.setEmployee(employee);
        log.setTransferDate(new Date());
        log.setReturned(false);
        return log;
    }

    /** A new simple document of its type's default kind, as the document creator makes it. */
    private static Doc newDoc() {
        Doc doc = newDoc("df$SimpleDoc");
        // When the creator leaves the office data unset, one is created and linked both ways,
        // because the commits add getDocOfficeData() as an instance.
        if (doc.getDocOfficeData() == null) {
            DocOfficeData docOfficeData = context.getBean(Metadata.NAME, Metadata.class).create(DocOfficeData.class);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
        }
        return doc;
    }

    /** A new document of the type's default kind, as the document creator makes it. */
    private static Doc newDoc(String type) {
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        // The kind is chosen by its document type's name, for example "df$SimpleDoc" or
        // "df$MeetingDoc".
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = :type").setParameter("type", type);
        DocKind kind = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        // A missing kind fails here, and the message names the type that was asked for.
        assertNotNull(kind, "the default kind of " + type);
        return context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(kind, null, false);
    }

    private static WindowConfig windowConfig() {
        // The WindowConfig bean resolves screen ids such as "df$SimpleDoc.edit" to the window
        // infos the window manager opens.
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
