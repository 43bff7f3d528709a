package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentEditor;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * A file added through a saved task's attachments frame (the file action, then the attachment editor it opens)
 * is stored as the task's attachment with its file in the file storage.
 */
class CardAttachmentsFrameTest {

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
    void anAttachmentAddedThroughTheFrameIsStoredWithItsFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataService dataService = context.getBean(DataService.NAME, DataService.class);
        Proc proc = metadata.create(Proc.class);
        proc.setName("Task");
        proc.setCode("Task");
        Task task = metadata.create(Task.class);
        task.setProc(proc);
        task.setTaskName("Attachments");
        dataService.commit(new CommitContext(proc, task));

        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        ThesisCardAttachmentsFrame frame = (ThesisCardAttachmentsFrame) editor.getComponent("cardAttachmentsFrame");
        Table table = frame.getAttachmentsTable();
        table.getAction("actions.file").actionPerform(table);

        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        ThesisCardAttachmentEditor attachmentEditor = assertInstanceOf(ThesisCardAttachmentEditor.class,
                windows.get(windows.size() - 1));
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        upload(attachmentEditor.getComponent("frame.uploadField"), "minutes.txt", content);
        attachmentEditor.commitAndClose();

        LoadContext<CardAttachment> lc = new LoadContext<>(CardAttachment.class)
                .setView(new View(CardAttachment.class).addProperty("name").addProperty("file"));
        lc.setQueryString("select a from wf$CardAttachment a where a.card.id = :card").setParameter("card", task.getId());
        List<CardAttachment> stored = dataService.loadList(lc);
        assertEquals(1, stored.size());
        assertEquals("minutes.txt", stored.get(0).getName());
        assertArrayEquals(content, context.getBean(FileStorageService.NAME, FileStorageService.class)
                .loadFile(stored.get(0).getFile()));
    }

    /** The browser's upload of a file into the upload field: received, then reported as succeeded. */
    private static void upload(FileUploadField field, String name, byte[] content) throws Exception {
        Upload upload = field.unwrap(Upload.class);
        try (OutputStream out = upload.getReceiver().receiveUpload(name, "text/plain")) {
            out.write(content);
        }
        Method succeeded = Upload.class.getDeclaredMethod("fireUploadSuccess", String.class, String.class, long.class);
        succeeded.setAccessible(true);
        succeeded.invoke(upload, name, "text/plain", (long) content.length);
    }
}
