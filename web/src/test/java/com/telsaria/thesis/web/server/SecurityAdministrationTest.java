/*
 * Web-layer integration tests that log in through the shared support class and drive real screens
 * (browsers, editors, popups and dialogs) by looking up their components and firing their actions.
 * Each test then checks the outcome by loading rows back through DataManager, or by asking
 * Security what the current session may open. Each test makes its own rows, most named with a
 * random UUID fragment so runs don't clash, and queries select them by that fragment. Tests that
 * switch users call login again, which decides whose session the beans fetched afterwards act for.
 * Private helpers build unsaved users, commit a user with a denying role, and find the window an
 * action just opened.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Constraint;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.Permission;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.gui.components.listeditor.ListEditorDelegateImpl;
import com.telsaria.cuba.web.actions.ChangeSubstUserAction;
import com.telsaria.cuba.web.gui.components.WebListEditor;
import com.telsaria.cuba.web.jmx.JmxControlAPI;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;
import com.telsaria.thesis.core.app.UsersService;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TypicalResolution;
import com.telsaria.thesis.core.entity.StartTaskScheduleAction;
import com.telsaria.thesis.core.entity.schedule.ScheduleActionType;
import com.telsaria.thesis.core.entity.schedule.ScheduleTask;
import com.telsaria.thesis.core.entity.schedule.ScheduleTrigger;
import com.telsaria.thesis.gui.components.listeditor.TsListEditorPopupWindow;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Administration and security: an access group's constraint made in its browser hides rows from a user of
 * the group, a role's screen denial, a category's attribute, a schedule's trigger before the schedule is saved (its work calendar flag unticked), the
 * JMX console's operation of a project bean, a typical resolution's removal by its maker after an edit.
 */
class SecurityAdministrationTest extends WebScreensTestSupport {

    /**
     * The admin builds one group and two organizations with the same tag suffix, one starting with
     * "adv" and one not, so the group's constraint can be shown to let exactly one through.
     */
    @Test
    void aConstraintOfTheGroupHidesRowsAndTheRoleDeniesItsScreen() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The first 8 characters of a random UUID make names unique per run while still letting
        // the query below pick this run's rows by suffix.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        TsGroup group = metadata.create(TsGroup.class);
        group.setName("Advisors " + tag);
        // The committed instance replaces the local one, so the browser's lookup by id and the
        // user built later refer to the stored group.
        group = dataManager.commit(group);
        Organization shown = metadata.create(Organization.class);
        shown.setName("adv" + tag);
        dataManager.commit(shown);
        Organization hidden = metadata.create(Organization.class);
        hidden.setName("other" + tag);
        dataManager.commit(hidden);

        // the group's browser makes the constraint of the selected group
        Window groups = windowManager.openWindow(windowConfig().getWindowInfo("sec$Group.browse"), WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<Group, UUID> groupsDs = (CollectionDatasource<Group, UUID>) groups.getDsContext().get("groupsDs");
        // The browser's datasource must already hold the committed group for getItem(id) to find
        // it; selecting it makes the constraint created next belong to this group.
        groupsDs.setItem(groupsDs.getItem(group.getId()));
        Table<Constraint> constraintsTable = groups.getComponentNN("constraintsTable");
        constraintsTable.getAction("create").actionPerform(null);
        // lastOpened returns null if the create action opened no editor, and the getComponentNN
        // calls below would then fail with a NullPointerException.
        Window.Editor editor = (Window.Editor) lastOpened(windowManager, "sec$Constraint.edit");
        ((TextField) editor.getComponentNN("entityName")).setValue("df$Organization");
        ((TextArea) editor.getComponentNN("whereClause")).setValue("{E}.name like 'adv%'");
        // The constraint is stored before the new user exists and before that user logs in below.
        editor.commit();

        TsRole role = metadata.create(TsRole.class);
        role.setName("Staff " + tag);
        Permission denial = metadata.create(Permission.class);
        denial.setRole(role);
        denial.setType(PermissionType.SCREEN);
        denial.setTarget("df$Bank.browse");
        // Value 0 on this SCREEN permission is what the later isScreenPermitted check expects to
        // read as a denial of df$Bank.browse.
        denial.setValue(0);
        User user = newUser(group, "adv" + tag, "Secret-1");
        UserRole userRole = metadata.create(UserRole.class);
        userRole.setUser(user);
        userRole.setRole(role);
        // The role, its permission, the user and the user-role link are new and refer to one
        // another, so they go in one CommitContext; the user is not committed anywhere else.
        dataManager.commit(new com.telsaria.cuba.core.global.CommitContext(role, denial, user, userRole));

        // Logging in as the new user replaces the admin session, so the DataManager and Security
        // beans used from here on act for that user, under the group's constraint and the role.
        WebScreensTestSupport.login(context, user.getLogin(), "Secret-1");
        LoadContext<Organization> orgs = new LoadContext<>(Organization.class).setView("_local");
        // "%"+tag matches both organizations of this run and no others; the constraint keeps only
        // "adv<tag>", so one row with the shown organization's id is expected.
        orgs.setQueryString("select o from df$Organization o where o.name like :tag").setParameter("tag", "%" + tag);
        List<Organization> seen = context.getBean(DataManager.NAME, DataManager.class).loadList(orgs);
        assertEquals(1, seen.size());
        assertEquals(shown.getId(), seen.get(0).getId());
        Security security = context.getBean(Security.NAME, Security.class);
        assertFalse(security.isScreenPermitted("df$Bank.browse"));
        // The role denies only df$Bank.browse, so the organizations' browser must stay permitted;
        // this shows the denial applies to its target and not to every screen.
        assertTrue(security.isScreenPermitted("df$Organization.browse"));
    }

    /** Allow on a permission the role has shows in the role editor's table at once. */
    @Test
    void aPermissionAllowedInTheRoleEditorShowsAllowAtOnce() throws Exception {
        // The role is stored with a denying permission first, so the editor opens on an existing
        // permission row whose id is known to the assertion.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        TsRole role = metadata.create(TsRole.class);
        role.setName("Shown " + UUID.randomUUID().toString().substring(0, 8));
        Permission denial = metadata.create(Permission.class);
        denial.setRole(role);
        denial.setType(PermissionType.SCREEN);
        denial.setTarget("df$Bank.browse");
        denial.setValue(0);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        dataManager.commit(new CommitContext(role, denial));

        // The editor gets the role loaded back from the database with the "_local" view, not the
        // in-memory instance that was committed.
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("sec$Role.edit"), dataManager.load(
                LoadContext.create(TsRole.class).setId(role.getId()).setView("_local")), WindowManager.OpenType.NEW_TAB);
        ((TextField) editor.getComponentNN("permissionTarget")).setValue("df$Bank.browse");
        Button allow = editor.getComponentNN("allowPermission");
        // The button passes itself as the component, as a click would.
        allow.getAction().actionPerform(allow);
        Table<Permission> permissions = editor.getComponentNN("permissionsTable");
        // Unwrapping to the Vaadin table reads the cell as displayed, keyed by the permission's id
        // and the "value" column's id; it must say "Allow" with no save or refresh in between.
        com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(permissions);
        assertEquals("Allow", table.getContainerProperty(denial.getId(), permissions.getColumn("value").getId()).getValue());
    }

    @Test
    void aCategoryKeepsTheAttributeAddedInItsEditor() throws Exception {
        // The category is new and unsaved when its editor opens; it reaches the database only with
        // the editor's commit at the end.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Category category = context.getBean(Metadata.NAME, Metadata.class).create(Category.class);
        category.setName("Extra " + UUID.randomUUID());
        category.setEntityType("df$Organization");
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("sys$Category.edit"), category,
                WindowManager.OpenType.THIS_TAB);
        // The dotted id reaches the table inside the editor's nested attributes frame.
        Table<CategoryAttribute> attrs = editor.getComponentNN("categoryAttrsFrame.categoryAttrsTable");
        attrs.getAction("create").actionPerform(null);
        Window.Editor attrEditor = (Window.Editor) lastOpened(windowManager, "sys$CategoryAttribute.edit");
        ((TextField) attrEditor.getComponentNN("name")).setValue("Rating");
        ((TextField) attrEditor.getComponentNN("code")).setValue("rating");
        ((TextField) attrEditor.getComponentNN("dataType")).setValue("STRING");
        // The attribute editor is committed and closed before the category editor commits, so the
        // new attribute is in the category's data when the category is stored.
        attrEditor.commitAndClose();
        editor.commit();

        LoadContext<CategoryAttribute> stored = new LoadContext<>(CategoryAttribute.class).setView("_local");
        // Attributes are selected by this run's category id, so exactly the one added is expected.
        stored.setQueryString("select a from sys$CategoryAttribute a where a.category.id = :c").setParameter("c", category.getId());
        List<CategoryAttribute> list = context.getBean(DataManager.NAME, DataManager.class).loadList(stored);
        assertEquals(1, list.size());
        assertEquals("Rating", list.get(0).getName());
    }

    @Test
    void anEnumerationAttributeKeepsTheValuesAddedInItsListEditorsPopup() throws Exception {
        // Built like the previous test, but the attribute is an ENUMERATION whose values are added
        // through the list editor's popup.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Category category = context.getBean(Metadata.NAME, Metadata.class).create(Category.class);
        category.setName("Grades " + UUID.randomUUID());
        category.setEntityType("df$Organization");
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("sys$Category.edit"), category,
                WindowManager.OpenType.THIS_TAB);
        Table<CategoryAttribute> attrs = editor.getComponentNN("categoryAttrsFrame.categoryAttrsTable");
        attrs.getAction("create").actionPerform(null);
        Window.Editor attrEditor = (Window.Editor) lastOpened(windowManager, "sys$CategoryAttribute.edit");
        ((TextField) attrEditor.getComponentNN("name")).setValue("Grade");
        ((TextField) attrEditor.getComponentNN("code")).setValue("grade");
        ((TextField) attrEditor.getComponentNN("dataType")).setValue("ENUMERATION");
        // WebListEditor keeps its delegate in a private field, read by reflection to reach its
        // layout; the first Button in that layout opens the popup, and get() throws if there is
        // none.
        Field delegate = WebListEditor.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        ((ListEditorDelegateImpl<?>) delegate.get(attrEditor.getComponentNN("enumerationListEditor"))).getLayout()
                .getOwnComponentsStream().filter(c -> c instanceof Button).map(Button.class::cast).findFirst().get().click();

        // The popup must be the project's own popup class before its components are used by id.
        Window popup = lastOpened(windowManager, "ts-list-editor-popup");
        assertTrue(popup instanceof TsListEditorPopupWindow);
        // The add box's components are copied in order: the first is expected to be the text field
        // and the second the add button, so each pass types a value and clicks add, adding "High"
        // and then "Low".
        List<Component> add = new ArrayList<>(((BoxLayout) popup.getComponentNN("addBox")).getOwnComponents());
        for (String value : new String[]{"High", "Low"}) {
            ((TextField) add.get(0)).setValue(value);
            ((Button) add.get(1)).click();
        }
        ((Button) popup.getComponentNN("commitBtn")).click();
        attrEditor.commitAndClose();
        editor.commit();

        LoadContext<CategoryAttribute> stored = new LoadContext<>(CategoryAttribute.class).setView("_local");
        stored.setQueryString("select a from sys$CategoryAttribute a where a.category.id = :c").setParameter("c", category.getId());
        // The values come back joined by commas in the order added: "High", then "Low", gives
        // "High,Low".
        assertEquals("High,Low", context.getBean(DataManager.NAME, DataManager.class).loadList(stored).get(0).getEnumeration());
    }

    @Test
    void aTriggerAddedBeforeTheScheduleIsSavedIsSavedWithIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // The current Vaadin UI is cast to the application's UI so its top-level window can be
        // created before any editor opens in it.
        com.telsaria.cuba.web.AppUI ui = (com.telsaria.cuba.web.AppUI) com.vaadin.ui.UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        ScheduleTask schedule = context.getBean(Metadata.NAME, Metadata.class).create(ScheduleTask.class);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("tm$ScheduleTask.edit"), schedule,
                WindowManager.OpenType.THIS_TAB);
        // the editor, which fills nothing, scrolls in a panel that fills its tab
        com.vaadin.ui.Component shown = editor.unwrap(com.vaadin.ui.VerticalLayout.class).getParent();
        // Only the height's value 100 is compared, not its unit.
        assertTrue(shown instanceof com.vaadin.ui.Panel && shown.getHeight() == 100);
        ((TextField) editor.getComponentNN("name")).setValue("Weekly review");
        Table<ScheduleTrigger> triggers = editor.getComponentNN("triggersTable");
        triggers.getAction("create").actionPerform(null);
        Window.Editor triggerEditor = (Window.Editor) lastOpened(windowManager, "tm$ScheduleTrigger.edit");
        // its dialog, as high as its content, is no taller than the page and stays centred where the browser centred it
        com.vaadin.ui.Window dialog = (com.vaadin.ui.Window) triggerEditor.unwrap(com.vaadin.ui.VerticalLayout.class).getParent();
        // The style name is checked on the Vaadin window that holds the trigger editor's layout.
        assertTrue(dialog.getStyleName().contains("thesis-page-high"));
        // changeVariables stands in for the browser reporting a position (x 350, y 125); a
        // position Y still at -1 shows the server kept the dialog unpositioned instead of adopting
        // the reported one.
        dialog.changeVariables(dialog, java.util.Map.of("positionx", 350, "positiony", 125));
        assertEquals(-1, dialog.getPositionY());
        ((com.telsaria.cuba.gui.components.CheckBox) triggerEditor.getComponentNN("useWorkCalendar")).setValue(false);
        // "Every N days" typed as 2 is kept and stored
        typeInto((com.vaadin.ui.TextField) WebComponentsHelper.unwrap(triggerEditor.getComponentNN("dayTimeUnitsQty")), "2");
        // The trigger is closed into the schedule's table while the schedule has no stored row;
        // the schedule editor's commit then stores both.
        triggerEditor.commitAndClose();
        editor.commit();

        LoadContext<ScheduleTrigger> stored = new LoadContext<>(ScheduleTrigger.class).setView("_local");
        // Triggers are selected by this schedule's id: one is expected, with the work calendar
        // flag false and a quantity of 2.
        stored.setQueryString("select t from tm$ScheduleTrigger t where t.scheduleTask.id = :s").setParameter("s", schedule.getId());
        List<ScheduleTrigger> saved = context.getBean(DataManager.NAME, DataManager.class).loadList(stored);
        assertEquals(1, saved.size());
        assertFalse(saved.get(0).getUseWorkCalendar());
        assertEquals(Integer.valueOf(2), saved.get(0).getTimeUnitsQty());
    }

    /** An action's edit cancelled in its editor (the schedule's own Edit action) is not stored with the schedule. */
    @Test
    void anActionEditCancelledIsNotStoredWithTheSchedule() throws Exception {
        // Here the entities are built with new instead of Metadata.create, and the type, schedule
        // and action are committed in one CommitContext built from a list.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        ScheduleActionType type = new ScheduleActionType();
        type.setName("Start task " + UUID.randomUUID());
        type.setEntityName("tm$StartTaskScheduleAction");
        type.setScreenId("tm$StartTaskScheduleAction.edit");
        ScheduleTask schedule = new ScheduleTask();
        schedule.setName("Nightly");
        StartTaskScheduleAction action = new StartTaskScheduleAction();
        action.setScheduleTask(schedule);
        action.setType(type);
        action.setScriptEnabled(true);
        action.setScript("// v1");
        dataManager.commit(new CommitContext(List.of(type, schedule, action)));
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("tm$ScheduleTask.edit"),
                dataManager.reload(schedule, "_local"), WindowManager.OpenType.THIS_TAB);
        Table actions = (Table) editor.getComponentNN("actionsTable");

        // The action is selected through the table datasource's own instance with the same id,
        // then the table's Edit action runs with the table as its component.
        actions.setSelected(actions.getDatasource().getItem(action.getId()));
        actions.getAction("edit").actionPerform(actions);
        Window.Editor actionEditor = (Window.Editor) lastOpened(windowManager, "tm$StartTaskScheduleAction.edit");
        ((TextArea) actionEditor.getComponentNN("script")).setValue("// v2 cancelled");
        // CLOSE_ACTION_ID closes the editor without committing, dropping the typed script; the
        // schedule's name is then changed so its editor has something to commit, and commit must
        // return true.
        actionEditor.close(Window.CLOSE_ACTION_ID);
        ((TextField) editor.getComponentNN("name")).setValue("Nightly run");
        assertTrue(editor.commit());

        // Reloading from the database shows the script as first committed.
        assertEquals("// v1", dataManager.reload(action, "_local").getScript());
    }

    @Test
    void aDeletedOrganizationIsRestored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Organization org = metadata.create(Organization.class);
        org.setName("Gone " + UUID.randomUUID());
        org = dataManager.commit(org);
        // An empty list of instances to commit and a one-element list to remove delete the
        // organization; the later check that getDeleteTs is null after restoring implies the row
        // is kept and marked deleted.
        dataManager.commit(new com.telsaria.cuba.core.global.CommitContext(java.util.Collections.emptyList(),
                java.util.Collections.singletonList(org)));

        Window restore = windowManager.openWindow(windowConfig().getWindowInfo("entityRestore"), WindowManager.OpenType.NEW_TAB);
        ((com.telsaria.cuba.gui.components.LookupField) restore.getComponentNN("entities"))
                .setValue(metadata.getClassNN(Organization.class));
        Table<Organization> deleted = restore.getComponentNN("entitiesTable");
        deleted.setSelected((Organization) deleted.getDatasource().getItem(org.getId()));
        com.telsaria.cuba.gui.components.Button button = (com.telsaria.cuba.gui.components.Button)
                restore.getComponentNN("restore");
        button.getAction().actionPerform(button);

        // back != null is checked first, so a row that can't be loaded fails the assertion instead
        // of throwing.
        Organization back = dataManager.load(new LoadContext<>(Organization.class).setId(org.getId()).setView("_local"));
        assertTrue(back != null && back.getDeleteTs() == null);
    }

    @Test
    void aUserWithNoBlockedCardRolesMayBeRemoved() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        TsGroup group = context.getBean(Metadata.NAME, Metadata.class).create(TsGroup.class);
        group.setName("Leavers " + UUID.randomUUID());
        // The group is committed inside the call that builds the user, so the user committed next
        // refers to the stored group; nanoTime keeps the login unique.
        User user = dataManager.commit(newUser(dataManager.commit(group), "leaver" + System.nanoTime(), "Secret-1"));
        UsersService usersService = context.getBean(UsersService.NAME, UsersService.class);

        // A new user holds no card roles, so the check on a one-element set must be false.
        assertFalse(usersService.isUsersHasBlockedCardRoles(java.util.Set.of(user)));
    }

    @Test
    void theJmxConsoleRunsAnOperationOfTheSchedulingBean() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        JmxControlAPI jmx = context.getBean(JmxControlAPI.NAME, JmxControlAPI.class);
        // The bean is found by its object name among the local instance's beans; orElseThrow fails
        // the test if it is not registered.
        ManagedBeanInfo scheduling = jmx.getManagedBeans(jmx.getLocalInstance()).stream()
                .filter(b -> b.getObjectName().equals("app-core:service=Scheduling")).findFirst().orElseThrow();
        ManagedBeanOperation remove = scheduling.getOperations().stream()
                .filter(o -> o.getName().equals("removeExecutionHistory")).findFirst().orElseThrow();

        // Both arguments are passed as strings, in the operation's parameter order.
        Object result = jmx.invokeOperation(remove, new Object[]{"100000", " "});

        // The result's string form is also the failure message, so a failure shows what the
        // operation returned.
        assertTrue(String.valueOf(result).startsWith("Executions removed: "), String.valueOf(result));
    }

    @Test
    void aRoleDenyingTheCreateOfDepartmentsDisablesTheirCreateAction() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // deniedUser gives the role an ENTITY_OP permission with value 0 on creating departments.
        User user = deniedUser("nocreate" + tag, PermissionType.ENTITY_OP, "df$Department:create");

        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.login(context, user.getLogin(), "Secret-1");
        Window departments = windowManager.openWindow(windowConfig().getWindowInfo("df$Department.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertFalse(((Table<?>) departments.getComponentNN("departmentsTable")).getAction("create").isEnabled());
        // Reopening the same browser as admin shows its create action enabled there, so the
        // disabled state above comes from the role rather than the screen.
        windowManager = WebScreensTestSupport.loginAdmin(context);
        departments = windowManager.openWindow(windowConfig().getWindowInfo("df$Department.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertTrue(((Table<?>) departments.getComponentNN("departmentsTable")).getAction("create").isEnabled());
    }

    @Test
    void aTypicalResolutionEditedFromItsBrowserStaysRemovableByItsMaker() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window browser = windowManager.openWindow(windowConfig().getWindowInfo("df$TypicalResolution.browse"),
                WindowManager.OpenType.NEW_TAB);
        Table<TypicalResolution> table = (Table<TypicalResolution>) browser.getComponentNN("table");
        table.getAction("create").actionPerform(table);
        Window.Editor editor = (Window.Editor) lastOpened(windowManager, "df$TypicalResolution.edit");
        String name = "Agreed " + UUID.randomUUID();
        ((TextField) editor.getComponentNN("name")).setValue(name);
        editor.commitAndClose();
        CollectionDatasource<TypicalResolution, UUID> resolutionsDs = browser.getDsContext().get("typicalResolutionDs");
        // The new row is found by its unique name in the browser's datasource; orElseThrow fails
        // the test if the commit did not reach the browser.
        table.setSelected(resolutionsDs.getItems().stream()
                .filter(r -> name.equals(r.getName())).findFirst().orElseThrow());

        // the edited item comes back with its editor's view, which the browser's rule reads the maker from
        table.getAction("edit").actionPerform(table);
        editor = (Window.Editor) lastOpened(windowManager, "df$TypicalResolution.edit");
        ((TextField) editor.getComponentNN("name")).setValue(name + " (edited)");
        editor.commitAndClose();
        // The maker is the admin account that created the row, read after the edit has closed; the
        // remove action must stay enabled.
        assertEquals("admin", table.getSingleSelected().getSubstitutedCreator().getLogin());
        assertTrue(table.getAction("remove").isEnabled());
    }

    @Test
    void aSubstitutedUsersScreenDeniedToTheSubstitutingUserOpensAfterTheSwitch() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        User user = deniedUser("subst" + tag, PermissionType.SCREEN, "df$Bank.browse");
        // The substituted user shares the denied user's group; it is stored only in the next
        // commit, together with the substitution.
        User substituted = newUser(user.getGroup(), "absent" + tag, "Secret-1");
        UserSubstitution substitution = context.getBean(Metadata.NAME, Metadata.class).create(UserSubstitution.class);
        substitution.setUser(user);
        substitution.setSubstitutedUser(substituted);
        // deniedUser has already stored the substituting user, so only the new user and the
        // substitution are committed here.
        context.getBean(DataManager.NAME, DataManager.class).commit(new CommitContext(substituted, substitution));

        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.login(context, user.getLogin(), "Secret-1");
        Security security = context.getBean(Security.NAME, Security.class);
        assertFalse(security.isScreenPermitted("df$Bank.browse"));
        // Run with no component, the action switches the session to the substituted user; the same
        // Security bean answers for that session afterwards.
        new ChangeSubstUserAction(substituted).actionPerform(null);

        Window banks = windowManager.openWindow(windowConfig().getWindowInfo("df$Bank.browse"),
                WindowManager.OpenType.NEW_TAB);
        // A window whose id equals the screen's id shows the screen opened instead of being
        // refused.
        assertEquals("df$Bank.browse", banks.getId());
        // DocflowApp's licence denials hold for the substituted user's session too
        assertFalse(security.isScreenPermitted("df$AccountDoc.screen"));
    }

    /** A new user of a new group with a role denying the target, committed with the role. */
    private static User deniedUser(String login, PermissionType type, String target) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        TsGroup group = metadata.create(TsGroup.class);
        group.setName("Group " + login);
        TsRole role = metadata.create(TsRole.class);
        role.setName("Role " + login);
        Permission denial = metadata.create(Permission.class);
        denial.setRole(role);
        denial.setType(type);
        denial.setTarget(target);
        denial.setValue(0);
        // The group is committed first and its stored instance given to newUser, so the user
        // refers to a stored group.
        User user = newUser(dataManager.commit(group), login, "Secret-1");
        UserRole userRole = metadata.create(UserRole.class);
        userRole.setUser(user);
        userRole.setRole(role);
        // The commit returns the committed instances; the user is picked out by equals with the
        // local instance and cast, and orElseThrow fails if it is missing.
        return (User) dataManager.commit(new CommitContext(role, denial, user, userRole)).stream()
                .filter(user::equals).findFirst().orElseThrow();
    }

    private static WindowConfig windowConfig() {
        // The bean is fetched from the test context on each call.
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }

    /**
     * Scans every open window and keeps the last whose id matches, in the order getOpenWindows
     * returns them; it returns null if none matches.
     */
    private static Window lastOpened(ThesisWebWindowManagerImpl windowManager, String id) {
        Window found = null;
        for (Window w : windowManager.getOpenWindows()) {
            if (id.equals(w.getId())) {
                found = w;
            }
        }
        return found;
    }

    /**
     * Builds an active user in the given group without committing it; callers commit it, alone or
     * in a CommitContext.
     */
    private static User newUser(Group group, String login, String password) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        User user = metadata.create(com.telsaria.thesis.core.entity.TsUser.class);
        user.setLogin(login);
        // The login is stored as given in the lower-case field; the logins passed here contain no
        // upper-case letters.
        user.setLoginLowerCase(login);
        user.setName(login);
        user.setActive(true);
        user.setGroup(group);
        PasswordEncryption passwordEncryption = context.getBean(PasswordEncryption.NAME, PasswordEncryption.class);
        // The hash is computed from the user's id, so the user must be created, which assigns its
        // id, before hashing; the hash method is recorded beside it.
        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), password));
        user.setPasswordEncryption(passwordEncryption.getHashMethod());
        return user;
    }
}
