/*
 * Drives the office file and nomenclature editors, the office file browser and the transfer-log
 * dialog through the admin's window manager. It checks open windows, the latest notification and
 * stored state. createNomenclature commits a nomenclature, with a newly stored organization, from
 * its editor. openNewOfficeFile opens an unsaved office file's editor with that nomenclature
 * chosen or the field left empty, and the tests then commit and check whether the editor closed.
 * For the archive hand-over, lockedSession first gives the current Vaadin session a lock held by
 * the test thread, so work handed to the session from other threads waits in its queue until the
 * test runs it.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileTransferLog;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.officefile.OfficeFileBrowser;
import com.telsaria.thesis.web.ui.officefile.OfficeFileEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebAbstractTextField;
import com.telsaria.cuba.web.sys.WebScreens;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The nomenclature and the office files (df$OfficeFileNomenclature.edit, df$OfficeFile.edit, df$OfficeFile.browse): a
 * nomenclature entry and an office file filed under it are committed from their editors and the office files' browser
 * lists the file; an office file without a nomenclature and a second volume of the same number are refused with the
 * editor's messages.
 */
class OfficeFileScreensTest extends WebScreensTestSupport {

    @Test
    void aNomenclatureAndAnOfficeFileAreCommittedAndTheFileIsListed() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        OfficeFileNomenclature nomenclature = createNomenclature(windowManager);

        // commitAndClose leaves the editor open when the commit is refused, so the editor's
        // absence from the open windows is what shows the commit went through.
        Window.Editor editor = openNewOfficeFile(windowManager, nomenclature);
        editor.commitAndClose();
        // The committed item's id is what the browser's row is matched on below.
        OfficeFile officeFile = (OfficeFile) editor.getItem();
        assertFalse(windowManager.getOpenWindows().contains(editor), "the editor closed after its commit");

        Window browser = windowManager.openWindow(windowConfig().getWindowInfo("df$OfficeFile.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertTrue(browser instanceof OfficeFileBrowser);
        // officeFilesDs holds the rows the browser shows; orElseThrow fails the test when the new
        // file is not among them.
        CollectionDatasource<OfficeFile, UUID> officeFilesDs = browser.getDsContext().get("officeFilesDs");
        OfficeFile listed = officeFilesDs.getItems().stream()
                .filter(f -> f.getId().equals(officeFile.getId())).findFirst().orElseThrow();
        assertEquals(nomenclature.getId(), listed.getNomenclature().getId());
        // The one nomenclature chosen in the editor must be the only entry in the file's
        // nomenclature list as the browser loaded it.
        assertEquals(1, listed.getNomenclatures().size());
        // the name the lists show, made when the file is inserted
        assertNotNull(listed.getDisplayedName());

        // its hand-over dialog names it
        OfficeFileTransferLog log = context.getBean(Metadata.NAME, Metadata.class).create(OfficeFileTransferLog.class);
        // The transfer log is only created in memory; the dialog opens on it with the listed file,
        // and its officeFileTF's raw text must equal that file's displayed name.
        log.setOfficeFile(listed);
        Window.Editor handOver = windowManager.openEditor(windowConfig().getWindowInfo("ts$OfficeFileTransferLog.edit"),
                log, WindowManager.OpenType.DIALOG);
        assertEquals(listed.getDisplayedName(),
                ((WebAbstractTextField<?, ?>) handOver.getComponentNN("officeFileTF")).getRawValue());
    }

    @Test
    void anOfficeFileWithoutANomenclatureIsNotCommitted() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window.Editor editor = openNewOfficeFile(windowManager, null);

        editor.commitAndClose();

        assertTrue(windowManager.getOpenWindows().contains(editor), "the editor stays open");
        // The refusal is seen only through the notification the editor shows, which
        // lastNotification reads as the newest one.
        assertEquals("Choose the nomenclature of the office file", lastNotification(windowManager));
    }

    @Test
    void aSecondVolumeOfTheSameNumberIsRefused() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        OfficeFileNomenclature nomenclature = createNomenclature(windowManager);
        // The first file is committed and closed under the nomenclature; the second, opened the
        // same way on the same nomenclature, must stay open.
        openNewOfficeFile(windowManager, nomenclature).commitAndClose();

        Window.Editor second = openNewOfficeFile(windowManager, nomenclature);
        second.commitAndClose();

        assertTrue(windowManager.getOpenWindows().contains(second), "the second one stays open");
        assertEquals("An office file with this number already exists", lastNotification(windowManager));
    }

    /**
     * Hand over to the archive > Yes on a closed office file: the checks run in the background and their outcome in
     * the user's UI (the session's pending accesses, run here as the UI's next request does), which closes the editor
     * with the notice and stores the request.
     */
    @Test
    void theHandOverToTheArchiveClosesTheEditorInTheUsersUi() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // Done before any screen work, so from here on the test thread holds the session's lock as
        // a request thread would.
        VaadinServletService service = lockedSession(VaadinSession.getCurrent());
        Window.Editor editor = openNewOfficeFile(windowManager, createNomenclature(windowManager));
        ((OfficeFile) editor.getItem()).setState(OfficeFileState.CLOSED);
        // The state set on the item just before this commit is stored with it, so the editor
        // reopened below shows a closed file.
        editor.commitAndClose();
        // Reopened on the committed item so the state button acts on a stored file.
        editor = windowManager.openEditor(windowConfig().getWindowInfo("df$OfficeFile.edit"), editor.getItem(),
                WindowManager.OpenType.THIS_TAB);

        ((OfficeFileEditor<?>) editor).onStateButtonClick();
        // The confirmation dialog's actions are read from the private lastDialogActions field of
        // the current UI's screens; performing the first of them answers the dialog.
        Field dialogActions = WebScreens.class.getDeclaredField("lastDialogActions");
        dialogActions.setAccessible(true);
        ((Action[]) dialogActions.get(AppUI.getCurrent().getScreens()))[0].actionPerform(null);
        // both checks' outcomes come to the UI, one after the other
        for (int check = 0; check < 2; check++) {
            // Polls every 100 ms, at most 600 times (about 60 seconds), until work is queued on
            // the session; if none comes the loop just ends and the assertions below fail.
            for (int i = 0; i < 600 && VaadinSession.getCurrent().getPendingAccessQueue().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(windowManager.getOpenWindows().contains(editor), "nothing changes off the UI");
            // runPendingAccessTasks needs the session lock held by the calling thread, which
            // lockedSession arranged; the queued tasks run here on the test thread.
            service.runPendingAccessTasks(VaadinSession.getCurrent());
        }

        // Only once both queued tasks have run is the editor gone.
        assertFalse(windowManager.getOpenWindows().contains(editor), "the editor closed");
        assertEquals("The office file is requested for the archive", lastNotification(windowManager));
        // Reloaded through DataManager with the _local view, so the state comes from the database
        // rather than from the editor's item.
        assertEquals(OfficeFileState.IN_ARCHIVE_REQUEST, context.getBean(DataManager.NAME, DataManager.class)
                .reload((OfficeFile) editor.getItem(), "_local").getState());
    }

    /**
     * Gives the test's browser session the lock and the service a servlet's session has, the lock held by this thread
     * as a request's thread holds it; returns the service.
     */
    private static VaadinServletService lockedSession(VaadinSession session) throws Exception {
        // The lock is taken by this thread and not released in the test, so work other threads
        // hand to the session through access stays queued until this thread runs it.
        ReentrantLock lock = new ReentrantLock();
        lock.lock();
        // The service is built from a bare servlet and a deployment configuration with empty
        // Properties, with getServiceName overridden to return a fixed name.
        VaadinServletService service = new VaadinServletService(new VaadinServlet(),
                new DefaultDeploymentConfiguration(OfficeFileScreensTest.class, new Properties())) {
            @Override
            public String getServiceName() {
                return "test";
            }
        };
        // The wrapped session is a dynamic proxy that answers every getAttribute call with the
        // lock and every other method with null, so whichever attribute the session reads for its
        // lock, it gets this one.
        session.refreshTransients((WrappedSession) Proxy.newProxyInstance(OfficeFileScreensTest.class.getClassLoader(),
                new Class[]{WrappedSession.class}, (proxy, method, args) ->
                        method.getName().equals("getAttribute") ? lock : null), service);
        return service;
    }

    /** A nomenclature entry of this year's, committed from its editor. */
    @SuppressWarnings("unchecked")
    private OfficeFileNomenclature createNomenclature(ThesisWebWindowManagerImpl windowManager) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        // The editor opens on a new, unsaved entity, and its fields are filled through their
        // components; the name carries a random UUID, and the year is the current calendar year.
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$OfficeFileNomenclature.edit"),
                metadata.create(OfficeFileNomenclature.class), WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("name")).setValue("Orders " + UUID.randomUUID());
        ((TextField) editor.getComponentNN("index")).setValue("01-01");
        ((TextField) editor.getComponentNN("year")).setValue(Calendar.getInstance().get(Calendar.YEAR));
        ((LookupField<Organization>) editor.getComponentNN("organization")).setValue(organization(metadata));
        editor.commitAndClose();
        // An editor still open after commitAndClose means the commit was refused, so a failing
        // setup stops here.
        assertFalse(windowManager.getOpenWindows().contains(editor), "the nomenclature is committed");
        return (OfficeFileNomenclature) editor.getItem();
    }

    /** A new office file in its editor, filed under the nomenclature chosen in its nomenclature field. */
    @SuppressWarnings("unchecked")
    private Window.Editor openNewOfficeFile(ThesisWebWindowManagerImpl windowManager, OfficeFileNomenclature nomenclature) {
        OfficeFile officeFile = context.getBean(Metadata.NAME, Metadata.class).create(OfficeFile.class);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$OfficeFile.edit"), officeFile,
                WindowManager.OpenType.THIS_TAB);
        // A null nomenclature leaves the field empty, the case the refusal test relies on.
        if (nomenclature != null) {
            // The field is found by id among the editor's components; if none has that id,
            // orElseThrow throws NoSuchElementException.
            Component field = editor.getComponents().stream()
                    .filter(c -> "mainNomenclatureField".equals(c.getId())).findFirst().orElseThrow();
            ((PickerField<OfficeFileNomenclature>) field).setValue(nomenclature);
        }
        return editor;
    }

    /** An organization stored for the nomenclature. */
    private static Organization organization(Metadata metadata) {
        Organization organization = metadata.create(Organization.class);
        organization.setName("Organization " + UUID.randomUUID());
        // Committed before the nomenclature refers to it; the instance DataManager returns is the
        // one set on the lookup field.
        return context.getBean(DataManager.NAME, DataManager.class).commit(organization);
    }

    private static String lastNotification(ThesisWebWindowManagerImpl windowManager) {
        List<String> notifications = windowManager.getNotifications();
        // Takes the newest notification; with none shown, get(-1) throws
        // IndexOutOfBoundsException.
        return notifications.get(notifications.size() - 1);
    }

    private static WindowConfig windowConfig() {
        // Each call fetches the WindowConfig bean from the shared context.
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
