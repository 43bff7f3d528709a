/*
 * Works the task editor's attachments frame the way a user would. It fires the frame's table
 * actions and takes the attachment editor each one opens as the newest open window. It then fills
 * that editor's upload field and commits or closes it. Results are checked in the frame's
 * datasource and in the database through attachments, which queries the card's attachments with a
 * view of name, file and main. savedTask gives most tests a stored task, while the new-task test
 * opens an unsaved one and expects nothing stored until the task editor's own commit. upload
 * stands in for the browser by writing into the Vaadin upload's receiver and then invoking its
 * success event by reflection.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentEditor;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.ui.Upload;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A file added through a saved task's attachments frame (the file action, then the attachment editor it opens)
 * is stored as the task's attachment with its file in the file storage and listed in the frame; without an uploaded
 * file the editor stays open with its message and stores nothing; a new version is listed with its previous version
 * under it; a click on an attachment's Main cell stores the mark.
 */
class CardAttachmentsFrameTest extends WebScreensTestSupport {

    @Test
    void anAttachmentAddedThroughTheFrameIsStoredWithItsFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Task task = savedTask("Attachments");

        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        ThesisCardAttachmentsFrame frame = (ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame");
        Table table = frame.getAttachmentsTable();
        // The action returns nothing: it opens the attachment editor as a new window, which is why
        // the editor is looked up among the open windows next.
        table.getAction("actions.file").actionPerform(table);

        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        // The newest open window is taken to be the one the action just opened. assertInstanceOf
        // both checks its type and returns it cast.
        ThesisCardAttachmentEditor attachmentEditor = assertInstanceOf(ThesisCardAttachmentEditor.class,
                windows.get(windows.size() - 1));
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        upload(attachmentEditor.getComponent("frame.uploadField"), "minutes.txt", content);
        // The task is already stored, so committing the editor stores the attachment at once, as
        // the count of one below expects.
        attachmentEditor.commitAndClose();

        List<CardAttachment> stored = attachments(task);
        assertEquals(1, stored.size());
        // The lookup uses the stored attachment's id, so the frame must list the committed
        // attachment itself.
        assertTrue(table.getDatasource().containsItem(stored.get(0).getId()), "the frame lists the new attachment");
        assertEquals("minutes.txt", stored.get(0).getName());
        // The bytes read back from the file storage must equal those written into the upload's
        // receiver.
        assertArrayEquals(content, context.getBean(FileStorageService.NAME, FileStorageService.class)
                .loadFile(stored.get(0).getFile()));
    }

    @Test
    void aNewVersionListsItsPreviousVersionUnderIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Task task = savedTask("Versions");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        Table table = ((ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame")).getAttachmentsTable();
        table.getAction("actions.file").actionPerform(table);
        uploadInLastEditor(windowManager, "draft.txt");
        // After the first upload the table holds one row, draft.txt, so its first item is the
        // attachment that newVersion versions.
        table.setSelected((Entity) table.getDatasource().getItems().iterator().next());
        table.getAction("actions.newVersion").actionPerform(table);
        uploadInLastEditor(windowManager, "final.txt");

        // The cast holds because the table's datasource is hierarchical. Each newest version is a
        // root, and its older versions are its children.
        HierarchicalDatasource ds = (HierarchicalDatasource) table.getDatasource();
        // One root means draft.txt and final.txt show as one attachment with its history, not as
        // two rows.
        assertEquals(1, ds.getRootItemIds().size());
        CardAttachment last = (CardAttachment) ds.getItem(ds.getRootItemIds().iterator().next());
        assertEquals("final.txt", last.getFile().getName());
        UUID older = (UUID) ds.getChildren(last.getId()).iterator().next();
        // The older version points to the new one through versionOf, and that link is what places
        // it under the new one.
        assertEquals(last, ((CardAttachment) ds.getItem(older)).getVersionOf());
        // Level 1 is one step below a root row.
        assertEquals(1, ((TreeTable) table).getLevel(older), "the older version is listed under the new one");
    }

    @Test
    void theMainMarkClickedOnASavedTasksAttachmentIsStored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // reload gives the editor the task as stored, with the _local view's attributes.
        Task task = context.getBean(DataManager.NAME, DataManager.class).reload(savedTask("Main"), "_local");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        Table table = ((ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame")).getAttachmentsTable();
        for (String name : new String[]{"draft.txt", "notes.txt"}) {
            table.getAction("actions.file").actionPerform(table);
            uploadInLastEditor(windowManager, name);
        }
        // Each upload commits its attachment on its own, so the task editor has no changes of its
        // own to save.
        assertFalse(editor.isModified(), "the stored attachments are unchanged");

        // orElseThrow fails the test at once if notes.txt was not stored.
        UUID notes = attachments(task).stream().filter(a -> "notes.txt".equals(a.getName())).findFirst().orElseThrow().getId();
        // The Main column is found among the Vaadin table's visible column ids by name. Its
        // generated cell for the notes row is a button, and clicking it is the user's click.
        com.vaadin.v7.ui.Table vTable = table.unwrap(com.vaadin.v7.ui.Table.class);
        Object main = Arrays.stream(vTable.getVisibleColumns()).filter(c -> "main".equals(c.toString())).findFirst().orElseThrow();
        ((com.vaadin.ui.Button) vTable.getColumnGenerator(main).generateCell(vTable, notes, main)).click();

        for (CardAttachment stored : attachments(task)) {
            // Only notes.txt should carry the mark. For example, draft.txt expects false. Each
            // attachment's name is the failure message.
            assertEquals(stored.getId().equals(notes), ((ThesisCardAttachment) stored).getMain(), stored.getName());
        }
        assertFalse(editor.isModified(), "the mark is stored: nothing is left to save");
    }

    /** On a new task: two files by Add > Files, one renamed (OK), the other's rename cancelled, then the task's Save. */
    @Test
    void anAttachmentEditedOnANewTaskIsStoredWithTheTasksSave() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // Created but not committed: until the editor's Save the task exists only in the editor.
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        task.setTaskName("Renamed " + task.getId());
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        ThesisCardAttachmentsFrame frame = (ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame");
        ((com.telsaria.cuba.gui.components.PopupButton) frame.getComponentNN("createAttachBtn"))
                .getAction("actions.MultiUpload").actionPerform(null);
        // The multi-upload window is the newest open window after the action.
        Window uploader = new ArrayList<>(windowManager.getOpenWindows()).get(windowManager.getOpenWindows().size() - 1);
        for (String name : new String[]{"a.txt", "b.txt"}) {
            // Each file's content is the bytes of its own name, for example a.txt holds "a.txt".
            upload(uploader.getComponentNN("multiUpload"), name, name.getBytes(StandardCharsets.UTF_8));
        }
        ((Window.Editor) uploader).commitAndClose();
        Table table = frame.getAttachmentsTable();
        // For each row the attachment editor opens and the name is set to "renamed". Only a.txt's
        // editor commits, while b.txt's editor closes with CLOSE_ACTION_ID, dropping the new name.
        for (Object a : table.getDatasource().getItems()) {
            table.setSelected((Entity) a);
            table.getAction("edit").actionPerform(table);
            List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
            ThesisCardAttachmentEditor attachmentEditor = (ThesisCardAttachmentEditor) windows.get(windows.size() - 1);
            ((TextField) attachmentEditor.getComponent("frame.name")).setValue("renamed");
            if ("a.txt".equals(((CardAttachment) a).getFile().getName())) {
                attachmentEditor.commitAndClose();
            } else {
                attachmentEditor.close(Window.CLOSE_ACTION_ID);
            }
        }
        // On a new task the attachments stay in the editor until the task is saved.
        assertTrue(attachments(task).isEmpty(), "nothing stored before the Save");
        // commit returns true once the task and its attachments are stored.
        assertTrue(editor.commit());

        for (CardAttachment stored : attachments(task)) {
            // a.txt is expected as "renamed". b.txt keeps "b", the name it got from the
            // multi-upload, since its rename was cancelled.
            assertEquals("a.txt".equals(stored.getFile().getName()) ? "renamed" : "b", stored.getName());
        }
        // The count is checked apart from the loop, because the loop would also pass on no stored
        // attachments.
        assertEquals(2, attachments(task).size());
    }

    /**
     * The caller must first fire the action that opens an attachment editor. This method takes the
     * newest open window as that editor, uploads a file whose content is the bytes of its name,
     * then commits and closes the editor.
     */
    private static void uploadInLastEditor(ThesisWebWindowManagerImpl windowManager, String name) throws Exception {
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        ThesisCardAttachmentEditor attachmentEditor = (ThesisCardAttachmentEditor) windows.get(windows.size() - 1);
        upload(attachmentEditor.getComponent("frame.uploadField"), name, name.getBytes(StandardCharsets.UTF_8));
        attachmentEditor.commitAndClose();
    }

    @Test
    void theAttachmentEditorKeepsAnAttachmentWithoutItsFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Task task = savedTask("No file");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        Table table = ((ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame")).getAttachmentsTable();
        table.getAction("actions.file").actionPerform(table);
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        ThesisCardAttachmentEditor attachmentEditor = (ThesisCardAttachmentEditor) windows.get(windows.size() - 1);
        ((TextField) attachmentEditor.getComponent("frame.name")).setValue("minutes.txt");

        // A name is set, but no file has been uploaded.
        attachmentEditor.commitAndClose();

        // The editor is still open, so the commit was refused.
        assertTrue(windowManager.getOpenWindows().contains(attachmentEditor));
        // The notifications are joined into one string so the message can be found whichever
        // notification holds it.
        assertTrue(String.join("\n", windowManager.getNotifications()).contains("Upload a file"));
        assertTrue(attachments(task).isEmpty());
    }

    /**
     * Commits a new process with name and code "Task" together with the task in one CommitContext,
     * so the task's process is stored with it. The in-memory task is returned, not a reloaded
     * copy.
     */
    private Task savedTask(String name) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Proc proc = metadata.create(Proc.class);
        proc.setName("Task");
        proc.setCode("Task");
        Task task = metadata.create(Task.class);
        task.setProc(proc);
        task.setTaskName(name);
        context.getBean(DataService.NAME, DataService.class).commit(new CommitContext(proc, task));
        return task;
    }

    private List<CardAttachment> attachments(Task task) {
        // The view is built on ThesisCardAttachment so that main, used by the main-mark test, is
        // loaded along with name and file.
        LoadContext<CardAttachment> lc = new LoadContext<>(CardAttachment.class)
                .setView(new View(ThesisCardAttachment.class).addProperty("name").addProperty("file").addProperty("main"));
        // Matches attachments by card id, so only this task's attachments are returned.
        lc.setQueryString("select a from wf$CardAttachment a where a.card.id = :card").setParameter("card", task.getId());
        return context.getBean(DataService.NAME, DataService.class).loadList(lc);
    }

    /** The browser's upload of a file into the upload field: received, then reported as succeeded. */
    static void upload(com.telsaria.cuba.gui.components.Component field, String name, byte[] content) throws Exception {
        // The component wraps a Vaadin Upload, whose receiver and events are driven directly.
        Upload upload = field.unwrap(Upload.class);
        // try-with-resources closes the receiver's stream before success is reported, so the
        // upload is complete when the field hears of it.
        try (OutputStream out = upload.getReceiver().receiveUpload(name, "text/plain")) {
            out.write(content);
        }
        // fireUploadSuccess is not public, so it is reached by reflection with setAccessible. The
        // length is passed as long to match the method's parameter.
        Method succeeded = Upload.class.getDeclaredMethod("fireUploadSuccess", String.class, String.class, long.class);
        succeeded.setAccessible(true);
        succeeded.invoke(upload, name, "text/plain", (long) content.length);
    }
}
