/*
 * Exercises the organization editor and browser, the company list and editor, the correspondent
 * lookup and a contract's contractor lookup through the admin's window manager. Results are
 * checked by reloading entities with DataManager. Most tests store their data first under random
 * names, open an editor on a reloaded copy, act on components by id, commit, and compare what the
 * database holds. Child screens such as the account, attachment and upload editors are reached by
 * performing an action and taking the newest open window from lastWindow. addFiles performs the
 * Add > Files upload by feeding bytes to the Vaadin Upload's receiver and firing its success event
 * through reflection.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.OrganizationAccount;
import com.telsaria.thesis.core.entity.OrganizationAttachment;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.organization.OrganizationBrowser;
import com.telsaria.thesis.web.ui.organization.OrganizationEditor;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader;
import com.vaadin.ui.Upload;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The organizations' reference book as the window manager opens it: the editor (df$Organization.edit)
 * commits a new organization to the core's database and the browser (df$Organization.browse) lists it; its Accounts tab
 * stores an account made there and its Attachments tab a file uploaded there; its INN field stops at the column's length.
 * Opening the companies' list (df$Company.browse) and a company's editor stores nothing; the correspondent lookup's
 * simple search narrows its companies to those whose name holds the text; opened from a contract's Contractor it offers
 * the companies and individuals only.
 */
class OrganizationScreensTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAndTheBrowserListsTheNewOrganization() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Organization organization = context.getBean(Metadata.NAME, Metadata.class).create(Organization.class);

        // The editor opens on a new, unsaved organization; commit stores it and leaves the editor
        // open.
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                organization, WindowManager.OpenType.THIS_TAB);
        assertInstanceOf(OrganizationEditor.class, editor);

        // The random name is how the browser's row is found below.
        String name = "Organization " + UUID.randomUUID();
        ((TextField) editor.getComponentNN("name")).setValue(name);
        ((TextField) editor.getComponentNN("inn")).setValue("7701234567");
        assertTrue(editor.commit());

        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("df$Organization.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(OrganizationBrowser.class, browser);
        CollectionDatasource<Organization, UUID> organizationsDs = browser.getDsContext().get("organizationsDs");
        // A missing row maps to a null id, so the id assertion fails rather than throwing; the INN
        // must come back exactly as typed.
        Organization listed = organizationsDs.getItems().stream()
                .filter(o -> name.equals(o.getName())).findFirst().orElse(null);
        assertEquals(organization.getId(), listed == null ? null : listed.getId());
        assertEquals("7701234567", listed.getInn());
    }

    @Test
    void aStoredOrganizationIsEditedAndSaved() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Organization organization = context.getBean(Metadata.NAME, Metadata.class).create(Organization.class);
        organization.setName("Stored " + UUID.randomUUID());
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // Committed directly, without any screen, so the editor below opens on a row that is
        // already stored.
        dataManager.commit(organization);

        // opened as the browser's edit action opens it: the row loaded with the list's view
        Organization stored = dataManager.load(LoadContext.create(Organization.class).setId(organization.getId()).setView("_local"));
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                stored, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("kpp")).setValue("770101001");
        // commit returns true when the store succeeded; the reload then reads the KPP from the
        // database.
        assertTrue(editor.commit());
        assertEquals("770101001", dataManager.reload(organization, "_local").getKpp());
    }

    @Test
    void theEditorsFieldStopsTheTypingAtItsColumnsLength() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // The max length is read from the field as the editor built it, without typing anything.
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                        .getWindowInfo("df$Organization.edit"),
                context.getBean(Metadata.NAME, Metadata.class).create(Organization.class), WindowManager.OpenType.THIS_TAB);
        // the INN's column holds 12 characters
        assertEquals(12, ((TextField) editor.getComponentNN("inn")).getMaxLength());
    }

    @Test
    void anOrganizationsTabsStoreAnAccountAndAnUploadedFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Organization organization = context.getBean(Metadata.NAME, Metadata.class).create(Organization.class);
        organization.setName("Accounts " + UUID.randomUUID());
        dataManager.commit(organization);
        // The editor gets a copy reloaded with the _local view rather than the instance passed to
        // commit.
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                dataManager.reload(organization, "_local"), WindowManager.OpenType.THIS_TAB);

        TabSheet tabsheet = (TabSheet) editor.getComponentNN("tabsheet");
        // Each tab is selected before its frame's components are used, as a user would reach them.
        tabsheet.setSelectedTab("accountsTab");
        Table accounts = (Table) editor.getComponentNN("accountsFrame.accountsTable");
        // The table's create action opens the account editor, which lastWindow then finds as the
        // newest open window.
        accounts.getAction("create").actionPerform(accounts);
        Window.Editor accountEditor = (Window.Editor) lastWindow(windowManager);
        ((TextField) accountEditor.getComponentNN("accountFrame.no")).setValue("40702810900000000001");
        assertTrue(accountEditor.commit());
        accountEditor.close(Window.COMMIT_ACTION_ID);
        // After the commit and the close with COMMIT_ACTION_ID, the table's datasource must hold
        // exactly the one new row.
        assertEquals(1, accounts.getDatasource().size());

        tabsheet.setSelectedTab("attachmentsTab");
        addFiles(windowManager, editor);
        // The organization's own commit is what the stored account and attachment are checked
        // against below.
        assertTrue(editor.commit());

        LoadContext<OrganizationAccount> accountsQuery = LoadContext.create(OrganizationAccount.class).setView("_local");
        // The account is read back by a query on its organization's id; it is the only one made,
        // so get(0) is it.
        accountsQuery.setQueryString("select a from df$OrganizationAccount a where a.organization.id = :org")
                .setParameter("org", organization.getId());
        assertEquals("40702810900000000001", dataManager.loadList(accountsQuery).get(0).getNo());
        // Reloaded with the edit view to get the organization's attachments.
        Organization stored = dataManager.reload(organization, "edit");
        assertEquals(1, stored.getAttachments().size());
        assertEquals("charter", stored.getAttachments().get(0).getName());
    }

    /** The attachments list is nested, so changes made in it before Add > Files wait for the editor's OK too. */
    @Test
    void aRenameAndARemovalMadeBeforeAddFilesAreStoredWithTheUploadedFile() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Organization organization = metadata.create(Organization.class);
        organization.setName("Attachments " + UUID.randomUUID());
        // store commits the organization with an attachment named offer and one named draft, in
        // that order, so index 0 is offer and index 1 is draft.
        List<OrganizationAttachment> attachments = store(organization, "offer", "draft");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Organization.edit"), dataManager.reload(organization, "_local"), WindowManager.OpenType.THIS_TAB);
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab("attachmentsTab");
        Table table = (Table) editor.getComponentNN("attachmentsFrame.attachmentsTable");

        // the offer renamed in its editor, the draft removed, then Add > Files and the organization's OK
        table.setSelected(table.getDatasource().getItem(attachments.get(0).getId()));
        // Rows are found in the table's datasource by the ids of the stored attachments; the edit
        // action opens the attachment editor as the newest window.
        table.getAction("edit").actionPerform(table);
        Window.Editor attachmentEditor = (Window.Editor) lastWindow(windowManager);
        ((TextField) attachmentEditor.getComponentNN("frame.name")).setValue("signed offer");
        attachmentEditor.commitAndClose();
        // The draft is taken out of the datasource directly, without going through the table's
        // remove action.
        table.getDatasource().removeItem(table.getDatasource().getItem(attachments.get(1).getId()));
        addFiles(windowManager, editor);
        assertTrue(editor.commit());

        // Sorting the names makes the check independent of list order: draft must be gone, offer
        // must appear under its new name, and the uploaded file must be there as charter.
        assertEquals(List.of("charter", "signed offer"), dataManager.reload(organization, "edit").getAttachments().stream()
                .map(OrganizationAttachment::getName).sorted().toList());
    }

    /** Stores the organization with an attachment (and its file) of each name. */
    private List<OrganizationAttachment> store(Organization organization, String... names) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        // One CommitContext holds the organization and every file and attachment, so a single
        // commit stores them all.
        CommitContext stored = new CommitContext(organization);
        List<OrganizationAttachment> attachments = new ArrayList<>();
        for (String name : names) {
            FileDescriptor file = metadata.create(FileDescriptor.class);
            // The file takes the attachment's name plus .txt, so offer gives offer.txt.
            file.setName(name + ".txt");
            file.setExtension("txt");
            file.setCreateDate(new Date());
            OrganizationAttachment attachment = metadata.create(OrganizationAttachment.class);
            attachment.setName(name);
            attachment.setFile(file);
            attachment.setOrganization(organization);
            // addInstanceToCommit returns the context, so both instances are added in one chain.
            stored.addInstanceToCommit(file).addInstanceToCommit(attachment);
            attachments.add(attachment);
        }
        context.getBean(DataManager.NAME, DataManager.class).commit(stored);
        // The list holds the instances created here, in the order of the names.
        return attachments;
    }

    /** An attachment's edit cancelled in its dialog is not stored with the organization's OK. */
    @Test
    void anAttachmentEditCancelledIsNotStoredWithTheOrganization() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Organization organization = metadata.create(Organization.class);
        organization.setName("Cancelled edit " + UUID.randomUUID());
        OrganizationAttachment attachment = store(organization, "offer").get(0);
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Organization.edit"), dataManager.reload(organization, "_local"), WindowManager.OpenType.THIS_TAB);
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab("attachmentsTab");
        Table table = (Table) editor.getComponentNN("attachmentsFrame.attachmentsTable");

        table.setSelected(table.getDatasource().getItem(attachment.getId()));
        table.getAction("edit").actionPerform(table);
        Window.Editor attachmentEditor = (Window.Editor) lastWindow(windowManager);
        ((TextField) attachmentEditor.getComponentNN("frame.name")).setValue("renamed");
        // Closing with CLOSE_ACTION_ID closes the dialog without committing it, so the typed name
        // renamed must not reach the organization's list.
        attachmentEditor.close(Window.CLOSE_ACTION_ID);
        ((TextField) editor.getComponentNN("kpp")).setValue("770101001");
        // The KPP is changed so that the commit below has a change of the organization itself to
        // store.
        assertTrue(editor.commit());

        // Only the original name offer may be stored.
        assertEquals(List.of("offer"), dataManager.reload(organization, "edit").getAttachments().stream()
                .map(OrganizationAttachment::getName).toList());
    }

    @Test
    void openingTheCompaniesListAndACompanysEditorStoresNothing() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Company company = context.getBean(Metadata.NAME, Metadata.class).create(Company.class);
        company.setName("Company " + UUID.randomUUID());
        company.setInn("7701234567");
        // The test later expects this company's stored version to read 1.
        dataManager.commit(company);

        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("df$Company.browse"),
                WindowManager.OpenType.NEW_TAB);
        // The companies table sits in a frame, so its id carries the frame. prefix.
        CollectionDatasource<Company, UUID> companiesDs =
                ((Table) browser.getComponentNN("frame.companiesTable")).getDatasource();
        assertTrue(companiesDs.containsItem(company.getId()));
        // The editor opens on the row the list loaded.
        windowManager.openEditor(windowConfig.getWindowInfo("df$Company.edit"), companiesDs.getItem(company.getId()),
                WindowManager.OpenType.THIS_TAB);
        // A version still equal to 1 shows that neither the list nor the editor stored the
        // company.
        assertEquals(1, dataManager.reload(company, "_local").getVersion());
    }

    @Test
    void theCorrespondentLookupsSimpleSearchNarrowsTheCompanies() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The UUID tag ends both names, so the search and the count below only touch this run's
        // companies.
        String tag = UUID.randomUUID().toString();
        for (String name : List.of("Acme ", "Beta ")) {
            Company company = context.getBean(Metadata.NAME, Metadata.class).create(Company.class);
            company.setName(name + tag);
            dataManager.commit(company);
        }
        Window lookup = windowManager.openLookup(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Correspondent.lookup"), items -> { }, WindowManager.OpenType.DIALOG);
        TextField text = (TextField) lookup.getComponentNN("companiesFrame.searchSimpleText");
        Button search = (Button) lookup.getComponentNN("companiesFrame.searchSimple");
        CollectionDatasource<Company, UUID> companiesDs =
                ((Table) lookup.getComponentNN("companiesFrame.companiesTable")).getDatasource();

        // The whole text is upper-cased, tag included, so matching only Beta plus the tag shows
        // the search ignores case.
        text.setValue(("BETA " + tag).toUpperCase());
        search.getAction().actionPerform(search);
        assertEquals(List.of("Beta " + tag), companiesDs.getItems().stream().map(Company::getName).toList());
        // Clearing the text and searching again must bring both of this run's companies back.
        text.setValue(null);
        search.getAction().actionPerform(search);
        assertEquals(2, companiesDs.getItems().stream().filter(c -> c.getName().endsWith(tag)).count());
    }

    @Test
    void aContractsContractorLookupOffersCompaniesAndIndividualsAndAnIndividualPickedFillsTheField() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Individual individual = context.getBean(Metadata.NAME, Metadata.class).create(Individual.class);
        individual.setName("Individual " + UUID.randomUUID());
        dataManager.commit(individual);
        LoadContext<DocKind> kind = LoadContext.create(DocKind.class).setView("_local");
        // load returns the document kind this query finds, and DocCreatorHelper builds the new
        // contract from it.
        kind.setQueryString("select k from df$DocKind k where k.docType.name = 'df$Contract'");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$Contract.edit"), context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class)
                .createDocument(dataManager.load(kind), null, false), WindowManager.OpenType.THIS_TAB);
        PickerField contractor = (PickerField) editor.getComponentNN("contractor");

        // The contractor field's lookup action opens the lookup as the newest open window.
        contractor.getAction(PickerField.LookupAction.NAME).actionPerform(contractor);
        AbstractLookup lookup = (AbstractLookup) lastWindow(windowManager);
        TabSheet tabsheet = (TabSheet) lookup.getComponentNN("tabsheet");
        // Only the visible tabs are compared, by name and in tab order.
        assertEquals(List.of("companiesTab", "individualsTab"),
                tabsheet.getTabs().stream().filter(TabSheet.Tab::isVisible).map(TabSheet.Tab::getName).toList());
        tabsheet.setSelectedTab("individualsTab");
        Table individuals = (Table) lookup.getComponentNN("individualsFrame.individualsTable");
        individuals.setSelected(individuals.getDatasource().getItem(individual.getId()));
        // select hands the selected individual back to the contractor field.
        lookup.select();
        assertEquals(individual, contractor.getValue());
    }

    /** The attachments tab's Add > Files: charter.txt uploaded in the upload dialog, its OK. */
    private static void addFiles(ThesisWebWindowManagerImpl windowManager, Window editor) throws Exception {
        PopupButton add = (PopupButton) editor.getComponentNN("attachmentsFrame.createAttachBtn");
        // The popup button's MultiUpload action opens the uploader window.
        add.getAction("actions.MultiUpload").actionPerform(add);
        AttachmentsMultiUploader uploader = (AttachmentsMultiUploader) lastWindow(windowManager);
        byte[] content = "charter".getBytes(StandardCharsets.UTF_8);
        Upload upload = uploader.getComponentNN("multiUpload").unwrap(Upload.class);
        // The receiver's stream takes the file's bytes, and try-with-resources closes it before
        // the success event is fired.
        try (OutputStream out = upload.getReceiver().receiveUpload("charter.txt", "text/plain")) {
            out.write(content);
        }
        // fireUploadSuccess is not public on Upload, so it is called by reflection with the file
        // name, the MIME type and the length, here 7 bytes for charter in UTF-8.
        Method succeeded = Upload.class.getDeclaredMethod("fireUploadSuccess", String.class, String.class, long.class);
        succeeded.setAccessible(true);
        succeeded.invoke(upload, "charter.txt", "text/plain", (long) content.length);
        // The uploader's commitAndClose comes after the bytes are written and the success event is
        // fired; the tests then expect the organization's commit to store the file as an
        // attachment named charter.
        uploader.commitAndClose();
    }

    private static Window lastWindow(ThesisWebWindowManagerImpl windowManager) {
        // Copies the open windows and takes the last one, the window the tests have just opened;
        // an empty list throws IndexOutOfBoundsException.
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        return windows.get(windows.size() - 1);
    }
}
