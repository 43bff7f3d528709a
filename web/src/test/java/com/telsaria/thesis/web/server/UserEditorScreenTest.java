/*
 * The tests log in as admin, open the user editor, the users' browser or the substitution editor
 * through the window manager, and work their components by id as a person would. They then check
 * what a commit stored, which dialog it raised, which fields are required, which roles a screen
 * lists and which rows a filter leaves. loginAdmin must run first: each test then reads the
 * session user from App.getInstance() for its group and id, and login replaces that session.
 * Logins carry a random suffix so repeated runs never reuse an existing login.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.gui.components.filter.ThesisFilterDelegateImpl;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;
import com.telsaria.thesis.web.ui.usersubst.ThesisUserEditor;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The user editor (sec$User.edit) as the window manager opens it: admin fills in a new user's login, name
 * and password and commits; the new user then logs in with that password.
 */
class UserEditorScreenTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAUserWhoThenLogsIn() throws Exception {
        // Returns the window manager that later opens the screens; the App connection it leaves
        // behind is the admin session read below.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        // Metadata.create gives a new, unsaved instance, so the editor opens it as a new user
        // rather than reloading a stored one.
        User user = context.getBean(Metadata.NAME, Metadata.class).create(User.class);
        // as the users' browser creates it: in the group selected there (admin's)
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("sec$User.edit"),
                user, WindowManager.OpenType.THIS_TAB);
        // Confirms that the sec$User.edit window info resolves to the Thesis editor class and not
        // to a plain user editor.
        assertInstanceOf(ThesisUserEditor.class, editor);

        // The first 8 characters of a random UUID, such as "3f2a9c1b", give a login like
        // "user3f2a9c1b" that no earlier run has stored.
        String login = "user" + UUID.randomUUID().toString().substring(0, 8);
        ((TextField) editor.getComponentNN("login")).setValue(login);
        ((TextField) editor.getComponentNN("name")).setValue("New User");
        ((PasswordField) editor.getComponentNN("passwField")).setValue("Secret-1");
        ((PasswordField) editor.getComponentNN("confirmPasswField")).setValue("Secret-1");
        // no welcome email: then no email is required
        FieldGroup fieldGroupLeft = (FieldGroup) editor.getComponentNN("fieldGroupLeft");
        ((CheckBox) fieldGroupLeft.getFieldComponent("sendWelcomeEmail")).setValue(false);
        // the editor's commit saves the new user, then offers to make its employee (it reports false)
        editor.commit();

        // the new user logs in with that password in another browser session (asked there to change it)
        WebScreensTestSupport.login(context, login, "Secret-1");
        // login rebinds the App instance's connection, so its session now belongs to the new user
        // and no longer to admin.
        App app = App.getInstance();
        assertTrue(app.getConnection().isAuthenticated());
        // Comparing the session's login proves which account authenticated, not merely that some
        // session is open.
        assertEquals(login, app.getConnection().getSession().getUser().getLogin());
    }

    /** A new user saved twice in one editor is asked about his employee once: the second save is no new user's. */
    @Test
    void aNewUserSavedTwiceIsOfferedAnEmployeeOnce() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        User user = context.getBean(Metadata.NAME, Metadata.class).create(User.class);
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.edit"), user, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("login")).setValue("user" + UUID.randomUUID().toString().substring(0, 8));
        ((TextField) editor.getComponentNN("name")).setValue("New User");
        ((PasswordField) editor.getComponentNN("passwField")).setValue("Secret-1");
        ((PasswordField) editor.getComponentNN("confirmPasswField")).setValue("Secret-1");
        ((CheckBox) ((FieldGroup) editor.getComponentNN("fieldGroupLeft")).getFieldComponent("sendWelcomeEmail")).setValue(false);
        // The dialog text is read through reflection from the field lastDialogMessage declared on
        // WebScreens; get and set on windowManager work only because the manager is a WebScreens
        // instance.
        Field dialogMessage = WebScreens.class.getDeclaredField("lastDialogMessage");
        dialogMessage.setAccessible(true);

        editor.commit();
        // The first commit saves a new user, so the employee question is the last dialog shown.
        assertEquals("Create an employee for the new user?", dialogMessage.get(windowManager));
        // Clearing the field is what lets the next assertion tell apart a dialog raised by the
        // second commit from the one left over from the first.
        dialogMessage.set(windowManager, null);
        editor.commit();
        // Still null after the second commit, so no dialog at all was shown for a user that is
        // already stored.
        assertNull(dialogMessage.get(windowManager));
    }

    /** A stored user, as the users' browser lists it, opens with its roles (reloaded with the editor's view). */
    @Test
    void aStoredUserOpensWithItsRoles() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        // Loading admin with the browser's "user.browse" view reproduces the instance the list
        // hands over, which may lack the editor's roles.
        TsUser admin = context.getBean(DataManager.NAME, DataManager.class).load(new LoadContext<>(TsUser.class)
                .setId(App.getInstance().getConnection().getSession().getUser().getId())
                .setView(metadata.getViewRepository().getView(TsUser.class, "user.browse")));

        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.edit"), admin, WindowManager.OpenType.THIS_TAB);

        // rolesDs is filled only if the editor reloads the user with its own view; the assertion
        // also needs admin to hold at least one role.
        CollectionDatasource rolesDs = editor.getDsContext().get("rolesDs");
        assertFalse(rolesDs.getItems().isEmpty());
    }

    @Test
    void withTheWelcomeEmailTickedTheEmailIsRequired() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        User user = context.getBean(Metadata.NAME, Metadata.class).create(User.class);
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("sec$User.edit"),
                user, WindowManager.OpenType.THIS_TAB);
        // On a new user the welcome-email box starts ticked, so email is required before anything
        // is changed.
        FieldGroup fieldGroupLeft = (FieldGroup) editor.getComponentNN("fieldGroupLeft");
        // a new user's welcome email is ticked at first: then the email is required
        assertTrue(fieldGroupLeft.isRequired("email"));

        ((CheckBox) fieldGroupLeft.getFieldComponent("sendWelcomeEmail")).setValue(false);
        // Unticking the box alone must drop the requirement, with no commit in between.
        assertFalse(fieldGroupLeft.isRequired("email"));
    }

    /** The users list's Create > Copy: the copy's editor lists the roles of the user copied, stored with it. */
    @Test
    void theCopyOfAUserHoldsHisRoles() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        // The source user is built and stored directly, without the editor, so the copy action
        // starts from a known user with known roles.
        TsUser source = metadata.create(TsUser.class);
        source.setLogin("user" + UUID.randomUUID().toString().substring(0, 8));
        // The lower-case login is set by hand to match the login, which here is already all lower
        // case.
        source.setLoginLowerCase(source.getLogin());
        source.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        // The user and both user roles go into one CommitContext, so a single commit stores them
        // together.
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(source);
        for (String name : List.of("task_initiator", "task_executor")) {
            // Roles are looked up by name with the _local view, so both named roles must already
            // exist in the database.
            LoadContext<Role> role = new LoadContext<>(Role.class).setView("_local");
            role.setQueryString("select r from sec$Role r where r.name = :name").setParameter("name", name);
            UserRole userRole = metadata.create(UserRole.class);
            userRole.setUser(source);
            userRole.setRole(dataManager.load(role));
            commitContext.addInstanceToCommit(userRole);
        }
        dataManager.commit(commitContext);

        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.browse"), WindowManager.OpenType.THIS_TAB);
        Table<User> usersTable = (Table<User>) browser.getComponentNN("usersTable");
        // The table's datasource has to hold the freshly stored user for getItem to return it and
        // for the selection to take effect.
        usersTable.setSelected((User) usersTable.getDatasource().getItem(source.getId()));
        ((PopupButton) browser.getComponentNN("createPopupButton")).getAction("copy").actionPerform(null);
        // The copy action opens its editor itself and returns nothing, so the test takes the first
        // open window whose id is sec$User.edit; orElseThrow fails the test if none opened.
        Window.Editor editor = (Window.Editor) windowManager.getOpenWindows().stream()
                .filter(w -> "sec$User.edit".equals(w.getId())).findFirst().orElseThrow();

        Set<String> roles = Set.of("task_initiator", "task_executor");
        CollectionDatasource<UserRole, UUID> rolesDs = editor.getDsContext().get("rolesDs");
        // Role names are compared as sets, so order and duplicates do not matter, only that
        // exactly these two names appear.
        assertEquals(roles, rolesDs.getItems().stream().map(r -> r.getRole().getName()).collect(Collectors.toSet()));
        ((TextField) editor.getComponentNN("login")).setValue("user" + UUID.randomUUID().toString().substring(0, 8));
        ((PasswordField) editor.getComponentNN("passwField")).setValue("Secret-1");
        ((PasswordField) editor.getComponentNN("confirmPasswField")).setValue("Secret-1");
        ((CheckBox) ((FieldGroup) editor.getComponentNN("fieldGroupLeft")).getFieldComponent("sendWelcomeEmail")).setValue(false);
        // The copy needs its own unique login and a password before it can be saved.
        editor.commit();

        // Reloading with the "user.edit" view reads the stored user roles from the database, not
        // the editor's in-memory datasource.
        User copy = dataManager.reload((User) editor.getItem(), "user.edit");
        assertEquals(roles, copy.getUserRoles().stream().map(r -> r.getRole().getName()).collect(Collectors.toSet()));
    }

    /** The users list's filter: a Name condition with a value, applied, lists only the matching users. */
    @Test
    void theUsersListsFilterSearchesByName() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // A TsUser is created, though the variable is typed User, so that it is the entity the
        // users' list shows.
        User user = context.getBean(Metadata.NAME, Metadata.class).create(TsUser.class);
        // The marker goes into the name, so a Name condition holding it should match only this
        // user.
        String marker = UUID.randomUUID().toString().substring(0, 8);
        user.setLogin("user" + marker);
        user.setLoginLowerCase(user.getLogin());
        user.setName("Filtered " + marker);
        user.setGroup(App.getInstance().getConnection().getSession().getUser().getGroup());
        context.getBean(DataManager.NAME, DataManager.class).commit(user);

        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("sec$User.browse"), WindowManager.OpenType.THIS_TAB);
        ThesisWebFilter filter = (ThesisWebFilter) browser.getComponentNN("genericFilter");
        CollectionDatasource<User, UUID> usersDs = browser.getDsContext().get("usersDs");
        // The first LookupField in the filter's layout is the picker used to add a condition;
        // orElseThrow fails if the layout has none.
        LookupField lookup = (LookupField) ((ThesisFilterDelegateImpl) filter.getDelegate()).getLayout()
                .getComponents().stream().filter(c -> c instanceof LookupField).findFirst().orElseThrow();
        // The options show property captions, so the localized caption of "name" is what
        // identifies the Name condition.
        String caption = context.getBean(MessageTools.NAME, MessageTools.class)
                .getPropertyCaption(usersDs.getMetaClass(), "name");
        // Options are matched by their string form; choosing one adds that condition to the
        // filter.
        lookup.setValue(lookup.getOptionsList().stream().filter(o -> caption.equals(String.valueOf(o)))
                .findFirst().orElseThrow());
        // The newly added Name condition is taken as the first one, and its parameter receives the
        // marker.
        filter.getConditions().get(0).getParam().setValue(marker);
        // apply(false) must report true for usersDs to hold the filtered result checked below.
        assertTrue(filter.apply(false));

        // Comparing against a one-element list checks both that the user was found and that no
        // other row remains.
        assertEquals(List.of(user.getId()), new ArrayList<>(usersDs.getItemIds()));
    }

    /** A substitution's OK without the substituted user is refused: the user editor then stored nothing. */
    @Test
    void aSubstitutionWithoutTheSubstitutedUserIsRefused() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // The substitution gets its user but no substituted user, the field the editor has to
        // insist on.
        UserSubstitution substitution = context.getBean(Metadata.NAME, Metadata.class).create(UserSubstitution.class);
        substitution.setUser(App.getInstance().getConnection().getSession().getUser());
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$UserSubstitution.edit"), substitution, WindowManager.OpenType.DIALOG);
        // commit returns false when the editor refuses to save, which is the outcome expected
        // here.
        assertFalse(editor.commit());
    }
}
