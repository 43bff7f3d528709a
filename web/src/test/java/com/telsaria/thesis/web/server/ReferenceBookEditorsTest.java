/*
 * Tests the reference book editors and the project group browser on data each test stores under a
 * random tag. The first test stores an organization with a parent and a child department, a bank,
 * an organization account and a company's contractor account. It then checks that the department
 * editor shows the parent and stores a code, and that both account editors show the bank and store
 * a name. The second test stores two project groups with a project each and checks the browser's
 * show-all list and its search by group name. All test data is built through create and stored
 * through commit, both helpers at the end of the file.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.ContractorAccount;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.OrganizationAccount;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.ProjectGroup;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A stored department with a parent and stored accounts with a bank open in their editors
 * with the parent or bank and store a change; the projects' "All projects" lists every group's projects and a typed
 * group name narrows them.
 */
class ReferenceBookEditorsTest extends WebScreensTestSupport {

    /**
     * Each editor opens on a copy freshly loaded with the _local view, and each change is checked
     * by loading the entity again.
     */
    @Test
    void aDepartmentWithAParentAndAccountsWithABankOpenAndStoreAChange() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        // Eight hex characters of a UUID end every name, so one run's data is told apart from data
        // other runs leave in the database.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        Organization organization = create(Organization.class);
        organization.setName("Org " + tag);
        Department parent = create(Department.class);
        parent.setName("Parent " + tag);
        parent.setOrganization(organization);
        Department child = create(Department.class);
        child.setName("Child " + tag);
        child.setOrganization(organization);
        child.setParentDepartment(parent);
        Bank bank = create(Bank.class);
        bank.setName("Bank " + tag);
        OrganizationAccount account = create(OrganizationAccount.class);
        account.setNo("40702810900000000001");
        account.setOrganization(organization);
        account.setBank(bank);
        Company company = create(Company.class);
        company.setName("Company " + tag);
        ContractorAccount contractorAccount = create(ContractorAccount.class);
        contractorAccount.setNo("40702810900000000002");
        contractorAccount.setContractor(company);
        contractorAccount.setBank(bank);
        // All seven entities go into one commit, so the child's parent and both accounts' bank and
        // owner are stored together with them.
        commit(organization, parent, child, bank, account, company, contractorAccount);

        Window.Editor departmentEditor = windowManager.openEditor(windowConfig.getWindowInfo("df$Department.edit"),
                dataManager().reload(child, "_local"), WindowManager.OpenType.THIS_TAB);
        // The parent picker must show the stored parent, which the child's _local copy referenced.
        assertEquals("Parent " + tag, ((Department) ((PickerField) departmentEditor.getComponentNN("parentDepartment"))
                .getValue()).getName());
        ((TextField) departmentEditor.getComponentNN("code")).setValue("D1");
        // commit returns true only when the editor stored the change.
        assertTrue(departmentEditor.commit());
        assertEquals("D1", dataManager().reload(child, "_local").getCode());

        // the Accounts tab's Edit of the organization's account
        Window.Editor organizationEditor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                dataManager().reload(organization, "_local"), WindowManager.OpenType.THIS_TAB);
        ((TabSheet) organizationEditor.getComponentNN("tabsheet")).setSelectedTab("accountsTab");
        // The table of the accounts tab, in the frame named accountsFrame.
        Table accounts = (Table) organizationEditor.getComponentNN("accountsFrame.accountsTable");
        // Selects the datasource's item for the account's id, as a click on its row would.
        accounts.setSelected(accounts.getDatasource().getItem(account.getId()));
        accounts.getAction("edit").actionPerform(accounts);
        // The edit action opened the account's editor as the newest open window, which lastWindow
        // returns.
        Window.Editor accountEditor = (Window.Editor) lastWindow(windowManager);
        // The contractor account's editor is opened directly as a dialog, not from the company's
        // editor.
        Window.Editor contractorAccountEditor = windowManager.openEditor(
                windowConfig.getWindowInfo("df$ContractorAccount.edit"), dataManager().reload(contractorAccount, "_local"),
                WindowManager.OpenType.DIALOG);
        // Both editors embed the same accountFrame, so the same bank and name fields are checked
        // and edited in each.
        for (Window.Editor editor : List.of(accountEditor, contractorAccountEditor)) {
            assertEquals(bank, ((PickerField) editor.getComponentNN("accountFrame.bank")).getValue());
            ((TextField) editor.getComponentNN("accountFrame.name")).setValue("Main " + tag);
            assertTrue(editor.commit());
        }
        // Each account, loaded again, has the name its editor committed.
        assertEquals("Main " + tag, dataManager().reload(account, "_local").getName());
        assertEquals("Main " + tag, dataManager().reload(contractorAccount, "_local").getName());
    }

    /**
     * Two groups, Alpha and Beta, each with one project, are stored under one tag; show-all must
     * list both projects and a search by Beta's name in upper case only Beta's.
     */
    @Test
    void allProjectsListsEveryGroupsProjectsAndATypedGroupNameNarrowsThem() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        String tag = UUID.randomUUID().toString().substring(0, 8);
        List<Entity> entities = new ArrayList<>();
        // The names end in a space so that the tag follows it, for example "Alpha " + tag gives
        // "Alpha ab12cd34".
        for (String name : List.of("Alpha ", "Beta ")) {
            ProjectGroup group = create(ProjectGroup.class);
            group.setName(name + tag);
            Project project = create(Project.class);
            project.setName("Project " + name + tag);
            project.setProjectGroup(group);
            entities.addAll(List.of(group, project));
        }
        // Groups and projects are committed together, each group before its project.
        commit(entities.toArray(new Entity[0]));
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$ProjectGroup.browse"), WindowManager.OpenType.NEW_TAB);
        // The browser's datasource of projects, read after each step below.
        CollectionDatasource<Project, UUID> projectDs = browser.getDsContext().get("projectDs");

        ((CheckBox) browser.getComponentNN("showAll")).setValue(true);
        // With show-all on, both groups' projects are listed; projectNames drops any that do not
        // carry this run's tag.
        assertEquals(List.of("Project Alpha " + tag, "Project Beta " + tag), projectNames(projectDs, tag));
        ((TextField) browser.getComponentNN("groupName")).setValue("BETA " + tag.toUpperCase());
        Button search = (Button) browser.getComponentNN("groupNameSearchButton");
        // Running the search button's action applies the typed name; with a tag of ab12cd34 the
        // text "BETA AB12CD34" must still match the group "Beta ab12cd34", so the search ignores
        // case.
        search.getAction().actionPerform(search);
        assertEquals(List.of("Project Beta " + tag), projectNames(projectDs, tag));
    }

    /**
     * Keeps only names ending in the tag and sorts them, so the assertions depend neither on other
     * data nor on the datasource's order.
     */
    private static List<String> projectNames(CollectionDatasource<Project, UUID> projectDs, String tag) {
        return projectDs.getItems().stream().map(Project::getName).filter(n -> n.endsWith(tag)).sorted().toList();
    }

    /**
     * Entities are created through Metadata, not with new.
     */
    private static <T extends Entity> T create(Class<T> entityClass) {
        return context.getBean(Metadata.NAME, Metadata.class).create(entityClass);
    }

    private static DataManager dataManager() {
        return context.getBean(DataManager.NAME, DataManager.class);
    }

    /**
     * Stores all given entities in one CommitContext; the class is written in full because it is
     * not imported in this file.
     */
    private static void commit(Entity... entities) {
        dataManager().commit(new com.telsaria.cuba.core.global.CommitContext(entities));
    }

    /**
     * Copies the open windows into a list and returns its last element, the newest window.
     */
    private static Window lastWindow(ThesisWebWindowManagerImpl windowManager) {
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        return windows.get(windows.size() - 1);
    }
}
