/*
 * Drives the administration screens through the window manager of an admin session. It opens every
 * item of the Administration menu and adds a role to a new user. It edits process roles and their
 * default actors, changes passwords in the dialog, and saves system settings. Each result is
 * checked against stored entities, services, Configuration or the tiers' local properties files.
 * openSystemSettings, typeInto and newUser are shared helpers. Tests that change the core's local
 * file read it first and write the same map back in a finally block.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.MenuConfig;
import com.telsaria.cuba.gui.config.MenuItem;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.ConfigPropertiesService;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.config.MailActivityConfig;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.ConfigPropertiesBean;
import com.telsaria.thesis.web.ui.systemsettings.SystemSettingsWindow;
import com.telsaria.thesis.web.ui.usersubst.changepassw.ThesisChangePasswordDialog;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsProcAppFolder;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.thesis.core.entity.defaultactor.DefaultProcActorUserWrapper;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.sys.WebScreens;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The administration screens as the window manager opens them: every item of the Administration menu,
 * the change-password dialog and the system settings.
 */
class AdministrationScreensTest extends WebScreensTestSupport {

    @Test
    void everyAdministrationScreenOfTheMenuOpens() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        // The root item with id "administration"; orElseThrow fails the test if it is missing.
        MenuItem administration = context.getBean(MenuConfig.NAME, MenuConfig.class).getRootItems().stream()
                .filter(item -> "administration".equals(item.getId())).findFirst().orElseThrow();

        // Each child's id is used as the screen id, and the opened window must report that id
        // back. The windows open in new tabs and are not closed.
        for (MenuItem item : administration.getChildren()) {
            Window window = windowManager.openWindow(windowConfig.getWindowInfo(item.getId()), WindowManager.OpenType.NEW_TAB);
            assertEquals(item.getId(), window.getId());
        }
    }

    @Test
    void aRolePickedInTheUserEditorIsStoredWithTheNewUser() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User user = context.getBean(Metadata.NAME, Metadata.class).create(User.class);
        // The new user gets the group of the admin who is logged in.
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.edit"), user, WindowManager.OpenType.THIS_TAB);

        // "Add" opens the roles' browser as a lookup: the role picked there is the user's
        Button add = editor.getComponentNN("rolesTableAddBtn");
        // Performing the Add button's action opens the roles' browser as a lookup, which is then
        // found among the open windows by its id.
        add.getAction().actionPerform(add);
        Window.Lookup lookup = (Window.Lookup) windowManager.getOpenWindows().stream()
                .filter(w -> "sec$Role.browse".equals(w.getId())).findFirst().orElseThrow();
        Table<Role> rolesTable = lookup.getComponentNN("rolesTable");
        CollectionDatasource<Role, UUID> rolesDs = rolesTable.getDatasource();
        // The role named task_executor is taken from the lookup's own datasource, so it is the
        // instance the lookup returns.
        Role role = rolesDs.getItems().stream().filter(r -> "task_executor".equals(r.getName())).findFirst().orElseThrow();
        rolesTable.setSelected(role);
        // The select action works on the table's selection made just above.
        lookup.getAction(Window.LOOKUP_SELECT_ACTION_ID).actionPerform(null);

        ((TextField) editor.getComponentNN("login")).setValue("user" + UUID.randomUUID().toString().substring(0, 8));
        ((PasswordField) editor.getComponentNN("passwField")).setValue("Secret-1");
        ((PasswordField) editor.getComponentNN("confirmPasswField")).setValue("Secret-1");
        ((CheckBox) ((FieldGroup) editor.getComponentNN("fieldGroupLeft")).getFieldComponent("sendWelcomeEmail")).setValue(false);
        // Commit stores the user and his roles but leaves the editor open.
        editor.commit();

        LoadContext<UserRole> stored = new LoadContext<>(UserRole.class).setView("_local");
        stored.setQueryString("select ur from sec$UserRole ur where ur.user.id = :user and ur.role.id = :role")
                .setParameter("user", user.getId()).setParameter("role", role.getId());
        // Exactly one UserRole row must link this user to this role, so both a missing and a
        // duplicate link fail.
        assertEquals(1, context.getBean(DataManager.NAME, DataManager.class).loadList(stored).size());
    }

    /** The editor's "Notify without an assignment" sets the role by its plain setter, which reports no change. */
    @Test
    void aProcessRoleNotifiedWithoutAssignmentIsStoredByTheProcessEditor() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<TsProc> proc = new LoadContext<>(TsProc.class).setView("proc-edit");
        // The Acquaintance process is loaded with the proc-edit view and opened in its editor.
        proc.setQueryString("select p from wf$Proc p where p.code = 'Acquaintance'");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("wf$Proc.edit"), dataManager.load(proc), WindowManager.OpenType.THIS_TAB);
        CollectionDatasource<TsProcRole, UUID> rolesDs = ((Table<TsProcRole>) editor.getComponentNN("rolesTable")).getDatasource();
        TsProcRole initiator = rolesDs.getItems().stream().filter(r -> "Initiator".equals(r.getCode())).findFirst().orElseThrow();
        // The stored flag is inverted, so the check shows a change whatever its starting value.
        initiator.setNotifyWithoutAssignment(!initiator.getNotifyWithoutAssignment());
        editor.commit();

        // The reload with _local reads the value from storage, not from the instance the editor
        // holds.
        assertEquals(initiator.getNotifyWithoutAssignment(), dataManager.reload(initiator, "_local").getNotifyWithoutAssignment());
    }

    /** A role's default actor: Edit opens his editor with his user, its OK is stored at the process's; Remove asks, likewise. */
    @Test
    @SuppressWarnings("unchecked")
    void aProcessRolesDefaultActorIsEditedAndRemovedInTheProcessEditor() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<TsProc> proc = new LoadContext<>(TsProc.class).setView("proc-edit");
        proc.setQueryString("select p from wf$Proc p where p.code = 'TaskManagement'");
        // The 90-Observer role of TaskManagement is taken from a separate load of the process.
        TsProcRole observer = (TsProcRole) dataManager.load(proc).getRoles().stream()
                .filter(r -> "90-Observer".equals(r.getCode())).findFirst().orElseThrow();
        TsDefaultProcActor actor = context.getBean(Metadata.NAME, Metadata.class).create(TsDefaultProcActor.class);
        actor.setProcRole(observer);
        actor.setUser(App.getInstance().getConnection().getSession().getUser());
        actor.setSortOrder(1);
        // The actor is committed before the editor opens, so the editor's datasources can find it
        // by id.
        dataManager.commit(actor);

        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("wf$Proc.edit"), dataManager.load(proc), WindowManager.OpenType.THIS_TAB);
        Table<TsProcRole> rolesTable = editor.getComponentNN("rolesTable");
        CollectionDatasource<TsProcRole, UUID> rolesDs = rolesTable.getDatasource();
        // The observer role is selected before the actor is looked up in dpaDs.
        rolesTable.setSelected(rolesDs.getItem(observer.getId()));
        Table<TsDefaultProcActor> dpaTable = editor.getComponentNN("dpaTable");
        CollectionDatasource<TsDefaultProcActor, UUID> dpaDs = dpaTable.getDatasource();
        dpaTable.setSelected(dpaDs.getItem(actor.getId()));
        dpaTable.getActionNN("edit").actionPerform(null);
        Window.Editor actorEditor = (Window.Editor) windowManager.getOpenWindows().stream()
                .filter(w -> "wf$DefaultProcActor.edit".equals(w.getId())).findFirst().orElseThrow();
        LookupField<DefaultProcActorUserWrapper> userLookup = actorEditor.getComponentNN("userLookup");
        // The actor editor opens with the actor's current user chosen in the lookup.
        assertEquals(actor.getUser(), userLookup.getValue().getUser());
        // the card's author, say: an actor strategy
        userLookup.setValue(userLookup.getOptionsList().stream().filter(w -> w.getUser() == null).findFirst().orElseThrow());
        // The actor editor is committed and closed, then the process editor is committed to store
        // the change.
        actorEditor.commitAndClose();
        editor.commit();
        LoadContext<TsDefaultProcActor> stored = new LoadContext<>(TsDefaultProcActor.class).setView("_local");
        stored.setQueryString("select a from wf$DefaultProcActor a where a.procRole.id = :role").setParameter("role", observer.getId());
        // get(0) fails if no actor is stored for the role; a strategy id shows the option without
        // a user was saved.
        assertTrue(dataManager.loadList(stored).get(0).getStrategyId() != null);

        dpaTable.setSelected(dpaDs.getItem(actor.getId()));
        dpaTable.getActionNN("remove").actionPerform(null);
        // Reads WebScreens' private lastDialogActions by reflection, so renaming that field breaks
        // the test. The first action of the last dialog is performed, and the final empty-list
        // check requires it to be the one that confirms the removal.
        Field dialogActions = WebScreens.class.getDeclaredField("lastDialogActions");
        dialogActions.setAccessible(true);
        ((Action[]) dialogActions.get(AppUI.getCurrent().getScreens()))[0].actionPerform(null);
        // The removal is stored only when the process editor is committed.
        editor.commit();
        assertTrue(dataManager.loadList(stored).isEmpty());
    }

    @Test
    void thePasswordChangedInTheDialogLogsTheUserInAndTheOldOneNot() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // The user starts with "Old-pass-1" and the flag to change it at next logon.
        User user = newUser("Old-pass-1");

        // The user is passed to the dialog under the key "user".
        Window dialog = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                        .getWindowInfo("sec$User.changePassword"), WindowManager.OpenType.DIALOG,
                Collections.singletonMap("user", user));
        assertInstanceOf(ThesisChangePasswordDialog.class, dialog);
        ((PasswordField) dialog.getComponentNN("passwField")).setValue("New-pass-2");
        ((PasswordField) dialog.getComponentNN("confirmPasswField")).setValue("New-pass-2");
        Button commit = dialog.getComponentNN("windowCommit");
        commit.getAction().actionPerform(commit);

        // A login with the new password must succeed.
        WebScreensTestSupport.login(context, user.getLogin(), "New-pass-2");
        assertTrue(App.getInstance().getConnection().isAuthenticated());
        // A login with the old password must fail with any exception.
        assertThrows(Exception.class, () -> WebScreensTestSupport.login(context, user.getLogin(), "Old-pass-1"));
    }

    @Test
    void theDialogKeepsThePasswordThatIsTheOldOne() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User user = newUser("Same-pass-1");

        Window dialog = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                        .getWindowInfo("sec$User.changePassword"), WindowManager.OpenType.DIALOG,
                Collections.singletonMap("user", user));
        ((PasswordField) dialog.getComponentNN("passwField")).setValue("Same-pass-1");
        ((PasswordField) dialog.getComponentNN("confirmPasswField")).setValue("Same-pass-1");
        Button commit = dialog.getComponentNN("windowCommit");
        commit.getAction().actionPerform(commit);

        // the new password is refused: the dialog stays open, the flag to change it stays set
        assertTrue(windowManager.getOpenWindows().contains(dialog));
        User stored = context.getBean(DataManager.NAME, DataManager.class).reload(user, "_local");
        // The flag is read from a reload, not from the instance held in memory.
        assertTrue(stored.getChangePasswordAtNextLogon());
    }

    @Test
    void theSystemSettingsSaveASettingThatTheCoreReads() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        SignatureService signatureService = context.getBean(SignatureService.NAME, SignatureService.class);
        // The target value is the opposite of the current one, so the test shows a change from
        // either start.
        boolean useSignature = !signatureService.getUseSignature();

        Window settings = openSystemSettings(windowManager);
        assertInstanceOf(SystemSettingsWindow.class, settings);
        ((CheckBox) settings.getComponentNN("useSignature")).setValue(useSignature);
        Button ok = settings.getComponentNN("ok");
        ok.getAction().actionPerform(ok);

        // OK closes the window only when the save went through, so its absence is checked before
        // the value.
        assertFalse(windowManager.getOpenWindows().contains(settings));
        assertEquals(useSignature, signatureService.getUseSignature());
    }

    /** General names the web client's real settings folder, its ${user.home} resolved. */
    @Test
    void theGeneralTabNamesTheWebClientsSettingsFolder() throws Exception {
        Window settings = openSystemSettings(WebScreensTestSupport.loginAdmin(context));
        // The expected text is built from the user.home property plus "/.thesis/app/conf".
        assertEquals("Web client settings: " + System.getProperty("user.home") + "/.thesis/app/conf",
                ((com.telsaria.cuba.gui.components.Label) settings.getComponentNN("localWebAppPath")).getValue());
    }

    @Test
    void theMailActivityTabSavesATypedPort() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window settings = openSystemSettings(windowManager);
        // "8143" is typed into the field as the user would type it.
        typeInto(settings, "mailActivityPort", "8143");
        Button ok = settings.getComponentNN("ok");
        ok.getAction().actionPerform(ok);

        assertFalse(windowManager.getOpenWindows().contains(settings));
        // The port is read back through Configuration as an Integer, so a stored text that does
        // not parse would fail here.
        assertEquals(Integer.valueOf(8143), context.getBean(Configuration.NAME, Configuration.class)
                .getConfig(MailActivityConfig.class).getPort());
    }

    /** The service desk's interval is kept in the core's local.app.properties (its web.xml's file: location). */
    @Test
    void theServiceDeskIntervalIsReadAgainFromTheCoresLocalPropertiesFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ConfigPropertiesService properties = context.getBean(ConfigPropertiesService.NAME, ConfigPropertiesService.class);
        // 1 minute, then 5 (the default) again: each stored in seconds and shown when the window is opened again
        for (String[] minutes : new String[][]{{"1", "60"}, {"5", "300"}}) {
            Window settings = openSystemSettings(windowManager);
            typeInto(settings, "serviceDeskControllerIntervalTF", minutes[0]);
            Button ok = settings.getComponentNN("ok");
            ok.getAction().actionPerform(ok);
            assertEquals(minutes[1], properties.readConfig("core").get("scheduling.serviceDeskController.mailCheckCron"));
            // A new settings window must show the stored seconds as minutes again.
            Window reopened = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                    .getWindowInfo("ts$SystemSettings"), WindowManager.OpenType.NEW_TAB);
            assertEquals(minutes[0], ((TextField) reopened.getComponentNN("serviceDeskControllerIntervalTF")).getValue());
            reopened.close(Window.CLOSE_ACTION_ID, true);
        }
    }

    /** System settings write the core's local file of the test run; the user's own is left as it was. */
    @Test
    void theSystemSettingsLeaveTheUsersOwnCoreFileAsItWas() throws Exception {
        // The user's own core file under user.home. A missing file is read as null, and
        // assertArrayEquals passes when it is missing both before and after.
        Path own = Paths.get(System.getProperty("user.home"), ".thesis/app-core/conf/local.app.properties");
        byte[] before = Files.exists(own) ? Files.readAllBytes(own) : null;
        ConfigPropertiesService core = context.getBean(ConfigPropertiesService.NAME, ConfigPropertiesService.class);
        Map<String, Object> coreFile = core.readConfig("core");
        try {
            Window settings = openSystemSettings(WebScreensTestSupport.loginAdmin(context));
            typeInto(settings, "serviceDeskControllerIntervalTF", "7");
            Button ok = settings.getComponentNN("ok");
            ok.getAction().actionPerform(ok);
            // The typed 7 minutes is stored as "420" seconds in the core file of the test run.
            assertEquals("420", core.readConfig("core").get("scheduling.serviceDeskController.mailCheckCron"));
            assertArrayEquals(before, Files.exists(own) ? Files.readAllBytes(own) : null);
        } finally {
            // The core file's map read before the test is written back even when an assertion
            // fails.
            core.writeConfig("core", coreFile);
        }
    }

    /**
     * The settings of the window's own ids: the one attachment uploader stored in the web client's local file,
     * the SMTP port in the core's; the port left empty keeps the window open.
     */
    @Test
    void theOneAttachmentUploaderAndTheSmtpPortAreStoredInTheTiersLocalFiles() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ConfigPropertiesService core = context.getBean(ConfigPropertiesService.NAME, ConfigPropertiesService.class);
        ConfigPropertiesBean web = context.getBean(ConfigPropertiesBean.NAME, ConfigPropertiesBean.class);
        Map<String, Object> coreFile = core.readConfig("core");
        try {
            Window settings = openSystemSettings(windowManager);
            Button ok = settings.getComponentNN("ok");
            // An empty SMTP port is refused, so OK leaves the window open.
            typeInto(settings, "appcore_eml_cuba_email_smtpPort", "");
            ok.getAction().actionPerform(ok);
            assertTrue(windowManager.getOpenWindows().contains(settings));

            ((CheckBox) settings.getComponentNN("app_oth_workflow_oneAttachmentUploaderEnabled")).setValue(true);
            // With a port of "2525" the save goes through: the window closes, the checkbox goes to
            // the web client's file and the port to the core's.
            typeInto(settings, "appcore_eml_cuba_email_smtpPort", "2525");
            ok.getAction().actionPerform(ok);
            assertFalse(windowManager.getOpenWindows().contains(settings));
            assertEquals("true", web.readConfig("web").get("workflow.oneAttachmentUploaderEnabled"));
            assertEquals("2525", core.readConfig("core").get("cuba.email.smtpPort"));
        } finally {
            // Only the core file is restored here.
            core.writeConfig("core", coreFile);
        }
    }

    /** The URLs tab shows the core's web client URL, and an OK that changes another setting keeps it. */
    @Test
    void anOkKeepsTheCoresWebClientUrlInTheCoresLocalFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ConfigPropertiesService core = context.getBean(ConfigPropertiesService.NAME, ConfigPropertiesService.class);
        Map<String, Object> coreFile = core.readConfig("core");
        try {
            Window settings = openSystemSettings(windowManager);
            // The URLs tab shows the core's web client URL as soon as the window opens.
            assertEquals("http://localhost:8080/app", ((TextField) settings.getComponentNN("appcore_url_cuba_webAppUrl")).getValue());
            // A different setting is changed, so the OK has something to save.
            typeInto(settings, "appcore_oth_cuba_userSessionExpirationTimeoutSec", "3600");
            Button ok = settings.getComponentNN("ok");
            ok.getAction().actionPerform(ok);
            // After the save the core file still holds the same URL.
            assertEquals("http://localhost:8080/app", core.readConfig("core").get("cuba.webAppUrl"));
        } finally {
            core.writeConfig("core", coreFile);
        }
    }

    /** System settings, its default task type (required to save; its empty option is hidden) chosen. */
    private Window openSystemSettings(ThesisWebWindowManagerImpl windowManager) {
        // Every call opens a new settings window in a new tab.
        Window settings = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("ts$SystemSettings"), WindowManager.OpenType.NEW_TAB);
        LookupField taskTypeDefault = settings.getComponentNN("taskTypeDefault");
        // Only an empty default task type is filled, with the first item of taskTypesDs; an empty
        // datasource makes next() throw NoSuchElementException.
        if (taskTypeDefault.getValue() == null) {
            CollectionDatasource taskTypesDs = settings.getDsContext().get("taskTypesDs");
            taskTypeDefault.setValue(taskTypesDs.getItems().iterator().next());
        }
        return settings;
    }

    /** The text as the browser types it into the window's text field: a change of the user's. */
    private static void typeInto(Window window, String id, String text) throws Exception {
        // The id's component is unwrapped to the Vaadin text field and passed to the two-argument
        // typeInto.
        typeInto(window.getComponentNN(id).unwrap(com.vaadin.ui.TextField.class), text);
    }

    /** A user of admin's group who must change the password at the next logon, stored with this password. */
    private User newUser(String password) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        User user = metadata.create(User.class);
        // A lowercase UUID prefix keeps the login unique, and loginLowerCase is set from the same
        // text.
        user.setLogin("user" + UUID.randomUUID().toString().substring(0, 8));
        user.setLoginLowerCase(user.getLogin());
        user.setName("Password User");
        user.setActive(true);
        user.setChangePasswordAtNextLogon(true);
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        PasswordEncryption passwordEncryption = context.getBean(PasswordEncryption.NAME, PasswordEncryption.class);
        // The hash takes the user's id as well as the password, so it is computed on this instance
        // and stored with it.
        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), password));
        user.setPasswordEncryption(passwordEncryption.getHashMethod());
        // Returns the committed instance, which the dialog tests open and reload.
        return context.getBean(DataManager.NAME, DataManager.class).commit(user);
    }

    @Test
    void theMobileClientsDefaultSettingsShowTheDefaultHiddenFoldersAsHidden() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        TsProcAppFolder folder = context.getBean(Metadata.NAME, Metadata.class).create(TsProcAppFolder.class);
        // The folder's name is all that links it to the mobile client's defaults; the test expects
        // the reset to treat it as hidden.
        folder.setName("AppFolder_doc.registration");
        folder = dataManager.commit(folder);
        try {
            // The mobile client's settings are reset before the window opens, so the window reads
            // the defaults.
            context.getBean(MobileClientMetadataService.NAME, MobileClientMetadataService.class).resetMobileClientSettings();

            // the hidden folders' tree is loaded with the hidden folders its init reads
            Window window = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                    .getWindowInfo("mobileClientAdministrationWindow"), WindowManager.OpenType.NEW_TAB);
            HierarchicalDatasource<TsProcAppFolder, UUID> hidden = (HierarchicalDatasource<TsProcAppFolder, UUID>)
                    window.getDsContext().get("hiddenAppFoldersDs");
            HierarchicalDatasource<TsProcAppFolder, UUID> available = (HierarchicalDatasource<TsProcAppFolder, UUID>)
                    window.getDsContext().get("availableAppFoldersDs");

            // The folder must be in the hidden tree and not in the available one.
            assertTrue(hidden.containsItem(folder.getId()));
            assertFalse(available.containsItem(folder.getId()));
        } finally {
            // The folder is removed even when an assertion fails.
            dataManager.remove(folder);
        }
    }
}
