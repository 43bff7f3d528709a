/*
 * Drives document workflows through the web screens themselves, clicking the buttons and actions a
 * person would and then reloading the results to check them. Each test makes users with security
 * roles through newUser and logs in as one of them with login. It opens an editor and fills its
 * fields, then reads the outcome back with stored or a LoadContext query. The initiator's side
 * runs through newDoc, newEditor, openStartForm and start, and later participants act through step
 * and takeStep, each of which logs in again so that every action runs as the user it names.
 * Screens are found by id among the window manager's open windows, so a form must already be open
 * before commitForm fires its windowCommit action. All beans come from the context field the tests
 * reach statically, and every user is given the same password that login then uses.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.cache.UsersClientCache;
import com.telsaria.thesis.web.gui.components.WebCardDeadlineComponent;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.common.cardproc.CardProcFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsUserGroupAdd;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAdditionalParams;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessPopupMenu;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessedCardsHolder;
import com.telsaria.thesis.web.ui.meetingdoc.MeetingDocEditor;
import com.telsaria.thesis.web.ui.reassignment.ReassignmentForm;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;
import com.vaadin.ui.UI;
import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A simple document's process as its users run it in the document editor: its initiator picks the kind's Endorsement
 * process in the Processes tab, gives its roles their users and starts it through the start form; the endorser and
 * the approver each take their step after their own login, and the secretary registers it with the registration
 * button of the registration state; the endorser may instead endorse from his card deadlines' popup; the user a mass
 * reassignment gives the endorser's step endorses it on. The Resolution's initiator makes a task of the resolution; a
 * meeting's agenda sent to improvement goes back to endorsement; a meeting's participants holding doc_endorsement
 * endorse its agenda; a meeting's stored decision is edited in its reopened editor.
 */
class DocProcessTest extends WebScreensTestSupport {

    /**
     * Full endorsement path of a simple document, from start to registration. Each transition is
     * checked by reloading the document, because the editors' own instances do not reflect a
     * commit made in another session.
     */
    @Test
    void aDocumentIsEndorsedByItsRoleUsersAndRegistered() throws Exception {
        // Each user gets only the security roles its step needs, so a missing permission fails the
        // step that needs it.
        User initiator = newUser("doc_initiator");
        User endorser = newUser("doc_endorsement");
        // The secretary holds both doc_approver and doc_secretary because startEndorsement gives
        // this one user both the Approver and the Secretary role.
        User secretary = newUser("doc_approver", "doc_secretary");

        // startEndorsement already asserts the Endorsement state, so a failed start stops the test
        // here.
        Doc doc = startEndorsement(initiator, endorser, secretary);
        // Reads the wf$CardProc row rather than the document, since the active flag lives on the
        // process row.
        assertTrue(cardProc(doc).getActive(), "the Processes tab lists it as active");

        // The state string keeps the commas around the state name exactly as it is stored, so the
        // comparison must include them.
        takeStep(endorser, doc, "Endorsement.Ok");
        assertEquals(",Approval,", stored(doc).getState());
        takeStep(secretary, doc, "Approval.Ok");
        assertEquals(",Registration,", stored(doc).getState());

        // Logs in anew so that the registration runs as the secretary and not as the last user of
        // takeStep.
        ThesisWebWindowManagerImpl windowManager = login(secretary);
        // Opens the freshly loaded document, so the editor shows the Registration state just
        // committed and not a stale instance.
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored(doc),
                WindowManager.OpenType.NEW_TAB);
        // getComponentNN throws if the id is absent, so a renamed button fails the test here
        // rather than as a null.
        Button registration = (Button) editor.getComponentNN("registrationButton");
        assertTrue(registration.isVisible());
        // In the Registration state the Register action is reachable only through the dedicated
        // button; a duplicate in the actions frame would be a second way to register.
        assertNull(((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("Registration.Ok"),
                "Register shows once");
        // The button's action opens registration.form, which form below must then find among the
        // open windows.
        registration.getAction().actionPerform(registration);
        // an internal document, registered under an internal number
        Window registrationForm = form(windowManager, "registration.form");
        ((LookupField<DocOfficeDocKind>) registrationForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.INTERNAL);
        // The number is built from the document id, so it differs between documents and between
        // test runs sharing a database.
        String internalNo = "IN-" + doc.getId();
        ((TextField) registrationForm.getComponentNN("docOfficeDataFrame.incomeNo")).setValue(internalNo);
        // Committing the registration form moves the card on to Approved and ends the process.
        commitForm(windowManager, "registration.form");

        // Reloaded once and reused by the three assertions, so they all check the same stored row.
        Doc registered = stored(doc);
        assertEquals(",Approved,", registered.getState());
        assertTrue(registered.getRegistered());
        assertEquals(internalNo, registered.getIncomeNo());
        // The same process row that was active after the start is now inactive.
        assertFalse(cardProc(doc).getActive(), "an ended process is no longer active");
    }

    /**
     * Registration starts with its start form (registrationStart.form): the office data typed there are the document's,
     * and the secretary's registration form shows them and registers the document with them.
     */
    @Test
    void aRegistrationStartsWithTheOfficeDataOfItsStartFormAndRegistersTheDocumentWithThem() throws Exception {
        // A fresh initiator and secretary per test keep this test's cards out of other tests'
        // users' lists.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        // openStartForm stops after Start process, leaving registrationStart.form open so its
        // office data can be filled in before OK.
        Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator,
                "Secretary", secretary);
        // Found by id among the open windows; it throws an AssertionError if the Start process
        // click did not open it.
        Window startForm = form(windowManager, "registrationStart.form");
        ((LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.INTERNAL);
        // Takes the first eight characters of the id, which are hex digits, so an id beginning
        // 0a1b2c3d gives RS-0a1b2c3d.
        String internalNo = "RS-" + doc.getId().toString().substring(0, 8);
        ((TextField) startForm.getComponentNN("docOfficeDataFrame.incomeNo")).setValue(internalNo);
        // This commit both starts the process and saves the office data typed in the form.
        commitForm(windowManager, "registrationStart.form");
        // The process moves straight to Registration without any step, and the number is already
        // on the document before the secretary acts.
        assertEquals(",Registration,", stored(doc).getState());
        assertEquals(internalNo, stored(doc).getIncomeNo());

        // Reassigns windowManager so that the form lookups below search the secretary's windows,
        // not the initiator's.
        windowManager = login(secretary);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored(doc),
                WindowManager.OpenType.NEW_TAB);
        Button registration = (Button) editor.getComponentNN("registrationButton");
        // Opens registration.form, which is expected to show the number that was saved at the
        // start.
        registration.getAction().actionPerform(registration);
        assertEquals(internalNo, ((TextField) form(windowManager, "registration.form")
                .getComponentNN("docOfficeDataFrame.incomeNo")).getValue());
        // Registers without any change to the form, so the stored data alone must be enough to
        // register.
        commitForm(windowManager, "registration.form");
        assertTrue(stored(doc).getRegistered());
    }

    /**
     * Registration started with no Secretary in the editor: the start form adds his empty row; the user picked there and
     * the number typed are stored.
     */
    @Test
    void theNumberTypedInTheStartFormIsStoredWhenTheFormAddsTheSecretary() throws Exception {
        // The secretary is not passed to openStartForm here; he is picked only in the start form.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        // Only the Initiator role is given, so the start form's roles frame holds an empty
        // Secretary row.
        Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator);
        // getActorFieldsMap maps each role to its field; the Secretary entry is found by its code
        // and set to the secretary, as a user's pick would.
        Window startForm = form(windowManager, "registrationStart.form");
        ((TsCardRolesFrame) startForm.getComponentNN("cardRolesFrame")).getActorFieldsMap().entrySet().stream()
                .filter(e -> "Secretary".equals(e.getKey().getCode())).findFirst().orElseThrow().getValue().setValue(secretary);
        ((LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.INTERNAL);
        ((TextField) startForm.getComponentNN("docOfficeDataFrame.incomeNo")).setValue("R-1");
        // Both the role picked in the form and the typed number must survive this commit.
        commitForm(windowManager, "registrationStart.form");
        assertEquals("R-1", stored(doc).getIncomeNo());
        // Compares whole user entities, which relies on User's equality working across separately
        // loaded instances.
        assertEquals(secretary, stored(doc).getRoles().stream().filter(r -> "Secretary".equals(r.getCode())).findFirst()
                .orElseThrow().getUser());
    }

    /**
     * Registration's start form, the kind changed once: a company picked in the correspondents' lookup fills an incoming
     * document's Sender, and an outgoing one's addressee row (offering the companies) takes it; OK stores them.
     */
    @Test
    void aCompanyPickedAfterTheKindChangedIsTheSenderOrTheAddresseeStored() throws Exception {
        // The company is committed before any screen opens, so the pickers' options datasources
        // can offer it.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Company company = context.getBean(Metadata.NAME, Metadata.class).create(Company.class);
        company.setName("Company " + company.getId());
        dataManager.commit(company);
        // Runs the whole scenario once per kind, each time with a fresh login and a new document,
        // so the INCOME pass leaves no state that the OUTCOME pass uses.
        for (DocOfficeDocKind kind : List.of(DocOfficeDocKind.INCOME, DocOfficeDocKind.OUTCOME)) {
            ThesisWebWindowManagerImpl windowManager = login(initiator);
            Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator,
                    "Secretary", secretary);
            Window startForm = form(windowManager, "registrationStart.form");
            // Kept in a variable because the kind is set twice in a row.
            LookupField<DocOfficeDocKind> kindField = (LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind");
            // Sets the opposite kind first so that the next line is a real change; for INCOME this
            // sets OUTCOME then INCOME, and the reverse for OUTCOME.
            kindField.setValue(kind == DocOfficeDocKind.INCOME ? DocOfficeDocKind.OUTCOME : DocOfficeDocKind.INCOME);
            kindField.setValue(kind);
            // An incoming document's company goes into the sender field; an outgoing one's goes
            // into the first component with id addressee inside the addressees group box.
            LookupPickerField<?> picker = (LookupPickerField<?>) (kind == DocOfficeDocKind.INCOME
                    ? startForm.getComponentNN("docOfficeDataFrame.sender")
                    : ((Component.Container) startForm.getComponentNN("docOfficeDataFrame.addresseesFrame.addresseesGroupBox"))
                    .getComponents().stream().filter(c -> "addressee".equals(c.getId())).findFirst().orElseThrow());
            // After the kind change the picker must still be editable and still offer the company.
            assertTrue(picker.isEditable());
            assertTrue(picker.getOptionsDatasource().containsItem(company.getId()));
            // The lookup action opens the companies screen, which becomes the newest of the open
            // windows.
            picker.getAction(PickerField.LookupAction.NAME).actionPerform(picker);
            // The open windows are copied into a list so the last one, taken as the lookup just
            // opened, can be reached by index.
            List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
            AbstractLookup lookup = (AbstractLookup) windows.get(windows.size() - 1);
            Table companies = (Table) lookup.getComponentNN("companiesFrame.companiesTable");
            // The row is selected through the table's datasource by the company's id, then select
            // hands it back to the picker.
            companies.setSelected(companies.getDatasource().getItem(company.getId()));
            lookup.select();
            // Checks the picker holds the company before OK, so a failure here points at the
            // lookup and not at the commit.
            assertEquals(company, picker.getValue());
            commitForm(windowManager, "registrationStart.form");
            // The office data are loaded by a query on their document's id, in the edit view so
            // that sender and addressees are fetched with them.
            LoadContext<DocOfficeData> ctx = LoadContext.create(DocOfficeData.class).setView("edit");
            ctx.setQueryString("select d from df$DocOfficeData d where d.doc.id = :doc").setParameter("doc", doc.getId());
            DocOfficeData data = dataManager.load(ctx);
            // Picks which stored field to compare by the same kind test that chose the picker
            // above.
            assertEquals(company, kind == DocOfficeDocKind.INCOME ? data.getSender()
                    : data.getDocOfficeDataAddressees().get(0).getAddressee());
        }
    }

    /**
     * Registration's start form, a second addressee row added and left empty: OK stores only the filled addressee
     * (the addressees frame's commit listener, on its frame's datasource context, drops the empty row), and the
     * secretary registers the document with it.
     */
    @Test
    void anAddresseeRowLeftEmptyInTheStartFormIsNotStored() throws Exception {
        // Same setup as the other registration start tests; the company fills the first addressee
        // row.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Company company = context.getBean(Metadata.NAME, Metadata.class).create(Company.class);
        company.setName("Company " + company.getId());
        dataManager.commit(company);
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator,
                "Secretary", secretary);
        // OUTCOME is set so that the addressees frame shows its rows.
        Window startForm = form(windowManager, "registrationStart.form");
        ((LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.OUTCOME);
        // Read once; the stream filters below run over this collection as it was read.
        Collection<Component> rows = ((Component.Container) startForm
                .getComponentNN("docOfficeDataFrame.addresseesFrame.addresseesGroupBox")).getComponents();
        ((LookupPickerField<Company>) rows.stream().filter(c -> "addressee".equals(c.getId())).findFirst().orElseThrow())
                .setValue(company);
        // The add button is found by its action id, not by component id; buttons without an action
        // are skipped to avoid a null id.
        Button add = (Button) rows.stream().filter(c -> c instanceof Button && ((Button) c).getAction() != null
                && "addAddressee".equals(((Button) c).getAction().getId())).findFirst().orElseThrow();
        // Adds a second addressee row that is left without a company.
        add.getAction().actionPerform(add);
        // OK must drop the empty row, or the stored list would hold a null addressee next to the
        // company.
        commitForm(windowManager, "registrationStart.form");
        LoadContext<DocOfficeData> ctx = LoadContext.create(DocOfficeData.class).setView("edit");
        ctx.setQueryString("select d from df$DocOfficeData d where d.doc.id = :doc").setParameter("doc", doc.getId());
        // Exactly one element is expected: List.of(company) fails both on a stored null row and on
        // a missing company.
        assertEquals(List.of(company), dataManager.load(ctx).getDocOfficeDataAddressees().stream()
                .map(DocOfficeDataAddressee::getAddressee).collect(Collectors.toList()));

        // A new login switches windowManager to the secretary's session for the registration part.
        windowManager = login(secretary);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored(doc),
                WindowManager.OpenType.NEW_TAB);
        Button registration = (Button) editor.getComponentNN("registrationButton");
        registration.getAction().actionPerform(registration);
        Window registrationForm = form(windowManager, "registration.form");
        // The registration form shows one addressee row per stored addressee, so a single row
        // holding the company is expected.
        assertEquals(List.of(company), ((Component.Container) registrationForm
                .getComponentNN("docOfficeDataFrame.addresseesFrame.addresseesGroupBox")).getComponents().stream()
                .filter(c -> "addressee".equals(c.getId())).map(c -> ((LookupPickerField<?>) c).getValue())
                .collect(Collectors.toList()));
        ((TextField) registrationForm.getComponentNN("docOfficeDataFrame.outcomeNo")).setValue("OUT-" + doc.getId());
        // Registering must not bring the empty row back, which the size check after the reload
        // confirms.
        commitForm(windowManager, "registration.form");
        assertTrue(stored(doc).getRegistered());
        // Reuses the earlier query, so the count comes from the database after the registration.
        assertEquals(1, dataManager.load(ctx).getDocOfficeDataAddressees().size());
    }

    /**
     * Registration's start form, a second addressee picked, cleared and picked again, then removed with its row's remove
     * button: OK stores only the first addressee.
     */
    @Test
    @SuppressWarnings("unchecked")
    void anAddresseePickedAgainAfterClearingAndThenRemovedIsNotStored() throws Exception {
        // These tests use a plain initiator and secretary; only the role names matter to the
        // process.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Company kept = metadata.create(Company.class), removed = metadata.create(Company.class);
        kept.setName("Company " + kept.getId());
        removed.setName("Company " + removed.getId());
        // Both companies are committed in one CommitContext.
        dataManager.commit(new CommitContext(kept, removed));
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator,
                "Secretary", secretary);
        Window startForm = form(windowManager, "registrationStart.form");
        ((LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.OUTCOME);
        // Kept in a variable because the group box's contents change as rows are added and
        // removed, and are read again each time.
        Component.Container groupBox = (Component.Container) startForm
                .getComponentNN("docOfficeDataFrame.addresseesFrame.addresseesGroupBox");
        ((LookupPickerField<Company>) groupBox.getComponents().stream().filter(c -> "addressee".equals(c.getId()))
                .findFirst().orElseThrow()).setValue(kept);
        // Same lookup by action id as in the empty-row test; this click adds the second row.
        Button add = (Button) groupBox.getComponents().stream().filter(c -> c instanceof Button && ((Button) c).getAction() != null
                && "addAddressee".equals(((Button) c).getAction().getId())).findFirst().orElseThrow();
        add.getAction().actionPerform(add);
        // The new row is the addressee picker still empty; the first already holds kept, so this
        // finds the second row.
        LookupPickerField<Company> second = (LookupPickerField<Company>) groupBox.getComponents().stream()
                .filter(c -> "addressee".equals(c.getId()) && ((LookupPickerField<?>) c).getValue() == null)
                .findFirst().orElseThrow();
        // Pick, clear and pick again, to check that clearing in between leaves nothing stored for
        // this row.
        second.setValue(removed);
        second.setValue(null);
        second.setValue(removed);
        // Takes the first button whose action id is removeAddressee, read after the new row
        // exists.
        Button remove = (Button) groupBox.getComponents().stream().filter(c -> c instanceof Button && ((Button) c).getAction() != null
                && "removeAddressee".equals(((Button) c).getAction().getId())).findFirst().orElseThrow();
        // After this click only the first row's company is expected to reach the database.
        remove.getAction().actionPerform(remove);
        commitForm(windowManager, "registrationStart.form");
        LoadContext<DocOfficeData> ctx = LoadContext.create(DocOfficeData.class).setView("edit");
        ctx.setQueryString("select d from df$DocOfficeData d where d.doc.id = :doc").setParameter("doc", doc.getId());
        // Exactly kept is expected: the removed company must not be stored as an addressee, not
        // even a second time.
        assertEquals(List.of(kept), dataManager.load(ctx).getDocOfficeDataAddressees().stream()
                .map(DocOfficeDataAddressee::getAddressee).collect(Collectors.toList()));
    }

    /**
     * The Register form draws an empty addressee row for a document that has none; its OK stores the document without
     * that row (the form's own office data, declared in its frame's descriptor, is the one it commits).
     */
    @Test
    void anIncomingDocumentWithNoAddresseeIsRegisteredWithoutAnEmptyRow() throws Exception {
        // Here the Register form is the one that draws an empty addressee row, not the start form.
        User initiator = newUser("doc_initiator"), secretary = newUser("doc_secretary");
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Company company = context.getBean(Metadata.NAME, Metadata.class).create(Company.class);
        company.setName("Company " + company.getId());
        dataManager.commit(company);
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Doc doc = openStartForm(newEditor(windowManager, "df$SimpleDoc"), "Registration", "Initiator", initiator,
                "Secretary", secretary);
        // INCOME is used, so the company goes into sender and no addressee is ever given.
        Window startForm = form(windowManager, "registrationStart.form");
        ((LookupField<DocOfficeDocKind>) startForm.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                .setValue(DocOfficeDocKind.INCOME);
        ((LookupPickerField<Company>) startForm.getComponentNN("docOfficeDataFrame.sender")).setValue(company);
        ((TextField) startForm.getComponentNN("docOfficeDataFrame.outcomeNo")).setValue("GX-" + doc.getId());
        // Commits the start form with the sender and the outgoing number; the document has no
        // addressees at this point.
        commitForm(windowManager, "registrationStart.form");

        windowManager = login(secretary);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), stored(doc),
                WindowManager.OpenType.NEW_TAB);
        Button registration = (Button) editor.getComponentNN("registrationButton");
        // registration.form then draws its empty addressee row for the document, which has none.
        registration.getAction().actionPerform(registration);
        ((TextField) form(windowManager, "registration.form").getComponentNN("docOfficeDataFrame.incomeNo"))
                .setValue("IN-" + doc.getId());
        // The incoming number is typed and committed without touching the addressee row.
        commitForm(windowManager, "registration.form");
        assertTrue(stored(doc).getRegistered());
        LoadContext<DocOfficeData> ctx = LoadContext.create(DocOfficeData.class).setView("edit");
        ctx.setQueryString("select d from df$DocOfficeData d where d.doc.id = :doc").setParameter("doc", doc.getId());
        // An empty list is expected: the blank row shown by the form must not become a stored
        // addressee.
        assertEquals(List.of(), dataManager.load(ctx).getDocOfficeDataAddressees());
    }

    /** The endorser's card deadlines list the document; Endorse in its popup finishes his assignment. */
    @Test
    void theEndorserEndorsesFromHisCardDeadlinesPopup() throws Exception {
        // Only the endorser acts here; the initiator is made inline since the test does not use
        // him again.
        User endorser = newUser("doc_endorsement");
        User secretary = newUser("doc_approver", "doc_secretary");
        Doc doc = startEndorsement(newUser("doc_initiator"), endorser, secretary);

        // login also creates the main window, which holds the card deadline component read below.
        ThesisWebWindowManagerImpl windowManager = login(endorser);
        // Reaches the datasource behind the card deadline component of the current UI's main
        // window.
        CollectionDatasource<CardDeadlineInfo, UUID> deadlines = ((WebCardDeadlineComponent) ((AppUI) UI.getCurrent())
                .getTopLevelWindow().getComponentNN("cardDeadline")).getCardDeadlineDatasource();
        // Refreshes so the list includes the document started by another user in this run.
        deadlines.refresh();
        // Uses doc::equals on each deadline's card; if the endorser's list lacks the document, the
        // error names it.
        Card card = deadlines.getItems().stream().map(CardDeadlineInfo::getCard).filter(doc::equals).findFirst()
                .orElseThrow(() -> new AssertionError("the document is not in the card deadlines"));
        // The popup needs a holder of the processed cards; this one reports only the one card.
        ProcessedCardsHolder holder = new ProcessedCardsHolder() {
            @Override
            public Set<Card> getCards() {
                return Set.of(card);
            }
        };
        // Builds the popup's actions for the card and runs the Endorsement.Ok action, which opens
        // resolution.form just as the editor's button does.
        context.getBean(ProcessPopupMenu.class).createPopActions(card, deadlines, holder, new ProcessMenuAdditionalParams())
                .stream().filter(a -> "Endorsement.Ok".equals(a.getId())).findFirst().orElseThrow(AssertionError::new)
                .actionPerform(null);
        // The resolution form must be committed to finish the endorser's assignment.
        commitForm(windowManager, "resolution.form");

        assertEquals(",Approval,", stored(doc).getState());
    }

    /** Mass reassignment hands the endorser's step to another user, whose Endorse takes the document to Approval. */
    @Test
    void anEndorsementStepMassReassignedIsEndorsedByItsNewUser() throws Exception {
        // The second user also holds doc_endorsement so that he can take the reassigned step.
        User endorser = newUser("doc_endorsement"), other = newUser("doc_endorsement");
        Doc doc = startEndorsement(newUser("doc_initiator"), endorser, newUser("doc_approver", "doc_secretary"));
        // The reassignment form is opened in an administrator's session, separate from the
        // endorser's.
        Window form = WebScreensTestSupport.loginAdmin(context).openWindow(windowConfig().getWindowInfo("reassignmentForm"),
                WindowManager.OpenType.NEW_TAB, new HashMap<>());
        ((LookupField<User>) form.getComponentNN("lookupOldUserFieldId")).setValue(endorser);
        ((CollectionDatasource<ReassignmentEntityInfo, UUID>) form.getDsContext().get("reassignmentDs")).getItems().stream()
                .filter(info -> doc.equals(info.getEntity())).findFirst().orElseThrow().setCheck(true);
        ((LookupField<User>) form.getComponentNN("lookupFieldId")).setValue(other);
        ((ReassignmentForm) form).executeTask();

        // takeStep logs in as the new user and fails if his editor lacks Endorsement.Ok.
        takeStep(other, doc, "Endorsement.Ok");
        assertEquals(",Approval,", stored(doc).getState());
    }

    /**
     * The initiator completes the approver's resolution by Create > Task in the Complete form: the task, named by the
     * resolution, starts for its executor.
     */
    @Test
    void aTaskMadeFromTheResolutionStartsItsProcess() throws Exception {
        // The initiator also holds task_initiator, which he needs to create and start the task
        // himself.
        User initiator = newUser("doc_initiator", "task_initiator"), approver = newUser("doc_approver");
        User executor = newUser("task_executor");
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        // Starts the Resolution process with transitionForm as its start form and only the
        // Approver role given.
        Doc doc = start(windowManager, newEditor(windowManager, "df$SimpleDoc"), "Resolution", "transitionForm", "Approver", approver);
        // Returns the approver's window manager, in which docResolution.form is open.
        windowManager = step(approver, doc, "Resolution.Ok");
        ((TextArea) form(windowManager, "docResolution.form").getComponentNN("resolution")).setValue("Prepare the report");
        // The resolution text typed here later becomes part of the task's name.
        commitForm(windowManager, "docResolution.form");

        // ResolutionProcessing is the initiator's step that follows the approver's resolution.
        windowManager = step(initiator, doc, "ResolutionProcessing.Ok");
        ((PopupButton) form(windowManager, "resolutionProcessing.form").getComponentNN("createButton")).getAction("createTask")
                .actionPerform(null);
        Window.Editor editor = (Window.Editor) form(windowManager, "tm$Task.edit");
        // The task is read from its editor before saving, so its name is checked as the editor
        // filled it in.
        Task task = (Task) editor.getItem();
        // The name is the resolution's text after a prefix: "Prepare the report" gives
        // "Resolution: Prepare the report".
        assertEquals("Resolution: Prepare the report", task.getTaskName());
        ((TsCardRolesFrame) editor.getComponentNN("cardRolesFrame")).addProcActor(task.getProc(), "20-Executor", executor, false, false);
        ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction("START_PROCESS_ACTION").actionPerform(null);
        // Committing startTaskProcess.form starts the task process.
        commitForm(windowManager, "startTaskProcess.form");
        // Loads the task anew in the _local view, so the state is read from the database.
        assertEquals(",Assigned,", context.getBean(DataManager.NAME, DataManager.class)
                .load(LoadContext.create(Task.class).setId(task.getId()).setView("_local")).getState());
    }

    /** A meeting the endorser sends to improvement goes back to endorsement by its initiator's Send to endorsement. */
    @Test
    void aMeetingSentToImprovementIsSentToEndorsementAgain() throws Exception {
        // meetingdoc_creator lets the initiator make the meeting document.
        User initiator = newUser("doc_initiator", "meetingdoc_creator"), endorser = newUser("doc_endorsement");
        User approver = newUser("doc_approver");
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        // Both Endorsement and Approver are given at the start.
        Doc meeting = start(windowManager, newEditor(windowManager, "df$MeetingDoc"), "AgendaEndorsement", "transitionForm",
                "Endorsement", endorser, "Approver", approver);
        // NotOk opens resolution.form, whose comment field carries the reason for sending the
        // agenda back.
        windowManager = step(endorser, meeting, "Endorsement.NotOk");
        ((TextArea) form(windowManager, "resolution.form").getComponentNN("commentText")).setValue("Improve it");
        commitForm(windowManager, "resolution.form");
        // The endorser's refusal moves the meeting to Improvement.
        assertEquals(",Improvement,", stored(meeting).getState());

        // Opens the initiator's Improvement.ToEndorsement action and commits its transitionForm in
        // one call.
        commitForm(step(initiator, meeting, "Improvement.ToEndorsement"), "transitionForm");
        // The meeting goes back to the Endorsement state.
        assertEquals(",Endorsement,", stored(meeting).getState());
    }

    /**
     * A meeting's agenda question (the question editor, which a decision is taken on) and participants (the participants'
     * window) are saved with it; its Agenda endorsement's endorsers are the participants holding doc_endorsement.
     */
    @Test
    void aMeetingsParticipantsHoldingEndorsementAreItsAgendaEndorsers() throws Exception {
        // The endorser and the plain user both become participants; only the endorser holds
        // doc_endorsement.
        User initiator = newUser("doc_initiator", "meetingdoc_creator"), endorser = newUser("doc_endorsement");
        User plain = newUser(), approver = newUser("doc_approver");
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Window.Editor editor = newEditor(windowManager, "df$MeetingDoc");
        ((Table<?>) editor.getComponentNN("meetingQuestionsTable")).getActionNN("create").actionPerform(null);
        Window.Editor question = (Window.Editor) form(windowManager, "df$MeetingQuestion.edit");
        ((TextField) question.getComponentNN("question")).setValue("Budget");
        // Committing the question editor adds the question to the meeting editor's list.
        commitForm(windowManager, "df$MeetingQuestion.edit");
        ((Table<?>) editor.getComponentNN("solutionFrame.solutionsTable")).getActionNN("create").actionPerform(null);
        // The decision editor's question field offers exactly the one question just added.
        assertEquals(1, ((LookupField<?>) form(windowManager, "df$Solution.edit").getComponentNN("question"))
                .getOptionsDatasource().size(), "a decision is taken on an agenda question");
        ((MeetingDocEditor) editor).editParticipants();
        CollectionDatasource<MeetingParticipant, UUID> participants = form(windowManager, "meetingParticipantWindow")
                .getDsContext().get("meetingParticipantsDs");
        // Both users are added as participants of the meeting still open in its editor.
        for (User user : new User[]{endorser, plain}) {
            MeetingParticipant participant = metadata.create(MeetingParticipant.class);
            participant.setUser(user);
            participant.setMeetingDoc((MeetingDoc) editor.getItem());
            participants.addItem(participant);
        }
        // Committing the participants window hands the participants back to the meeting editor.
        commitForm(windowManager, "meetingParticipantWindow");

        // Only Approver is given; Endorsement is not passed, so any endorser must come from the
        // participants.
        Doc doc = start(windowManager, editor, "AgendaEndorsement", "transitionForm", "Approver", approver);
        // The meeting is loaded in its edit view so its questions, participants and roles come
        // with it.
        MeetingDoc meeting = context.getBean(DataManager.NAME, DataManager.class).load(LoadContext.create(MeetingDoc.class)
                .setId(doc.getId()).setView(metadata.getViewRepository().getView(MeetingDoc.class, "edit")));
        assertEquals(",Endorsement,", meeting.getState());
        assertEquals("Budget", meeting.getMeetingQuestions().get(0).getQuestion());
        // Both participants are stored, including the one with no security role.
        assertEquals(2, meeting.getParticipants().size());
        // Of the two participants, only the one holding doc_endorsement becomes an endorser.
        assertEquals(List.of(endorser.getId()), meeting.getRoles().stream().filter(r -> "Endorsement".equals(r.getCode()))
                .map(r -> r.getUser().getId()).collect(Collectors.toList()));
    }

    /** A meeting's chairman who is also its participant holding doc_endorsement endorses its agenda once. */
    @Test
    void aChairmanWhoIsAlsoAParticipantIsTheAgendasEndorserOnce() throws Exception {
        // The same endorser is both the chairman and a participant.
        User initiator = newUser("doc_initiator", "meetingdoc_creator"), endorser = newUser("doc_endorsement");
        User approver = newUser("doc_approver");
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Window.Editor editor = newEditor(windowManager, "df$MeetingDoc");
        MeetingDoc meeting = (MeetingDoc) editor.getItem();
        // The chairman is taken from the editor's usersDs, so the editor holds the user instance
        // it loaded itself.
        meeting.setChairman(((CollectionDatasource<User, UUID>) editor.getDsContext().get("usersDs")).getItem(endorser.getId()));
        MeetingParticipant participant = context.getBean(Metadata.NAME, Metadata.class).create(MeetingParticipant.class);
        // The participant reuses the chairman instance, so one user appears in both places.
        participant.setUser(meeting.getChairman());
        participant.setMeetingDoc(meeting);
        ((CollectionDatasource<MeetingParticipant, UUID>) editor.getDsContext().get("participantsDs")).addItem(participant);

        // Only Approver is given; the endorser comes from the meeting's members.
        Doc doc = start(windowManager, editor, "AgendaEndorsement", "transitionForm", "Approver", approver);
        MeetingDoc stored = context.getBean(DataManager.NAME, DataManager.class).load(LoadContext.create(MeetingDoc.class)
                .setId(doc.getId()).setView("edit"));
        assertEquals(",Endorsement,", stored.getState());
        // A one-element list: the chairman who is also a participant must yield one endorser row,
        // not two.
        assertEquals(List.of(endorser.getId()), stored.getRoles().stream().filter(r -> "Endorsement".equals(r.getCode()))
                .map(r -> r.getUser().getId()).collect(Collectors.toList()));
    }

    /**
     * A meeting saved with its chairman, secretary and two participants shows once in each one's card deadlines (the
     * meeting's one calendar item), at its end time, also after a change of its time.
     */
    @Test
    void aNewMeetingShowsOnceInEachMembersCardDeadlinesAlsoAfterItsTimeChanged() throws Exception {
        // The creator is not one of the members, so only the four members' lists are checked.
        User creator = newUser("doc_initiator", "meetingdoc_creator");
        // The first member becomes chairman, the second secretary, and the third and fourth
        // participants.
        List<User> members = List.of(newUser(), newUser(), newUser(), newUser());
        Window.Editor editor = newEditor(login(creator), "df$MeetingDoc");
        MeetingDoc meeting = (MeetingDoc) editor.getItem();
        CollectionDatasource<User, UUID> users = editor.getDsContext().get("usersDs");
        meeting.setChairman(users.getItem(members.get(0).getId()));
        meeting.setSecretary(users.getItem(members.get(1).getId()));
        // Tomorrow's time, so the meeting's end lies in the future.
        meeting.setDateTime(DateUtils.addDays(new Date(), 1));
        // subList(2, 4) takes the third and fourth members.
        for (User user : members.subList(2, 4)) {
            MeetingParticipant participant = context.getBean(Metadata.NAME, Metadata.class).create(MeetingParticipant.class);
            participant.setUser(users.getItem(user.getId()));
            participant.setMeetingDoc(meeting);
            ((CollectionDatasource<MeetingParticipant, UUID>) editor.getDsContext().get("participantsDs")).addItem(participant);
        }
        // Saves the new meeting and closes its editor.
        editor.commitAndClose();
        // The expected date is the end time the meeting reports.
        showsOnceInTheCardDeadlinesOf(members, meeting, meeting.getEndDateTime());
        // Reopens the stored meeting in a new session to change its time.
        editor = login(creator).openEditor(windowConfig().getWindowInfo("df$MeetingDoc.edit"), stored(meeting),
                WindowManager.OpenType.NEW_TAB);
        ((MeetingDoc) editor.getItem()).setDateTime(DateUtils.addDays(new Date(), 2));
        editor.commitAndClose();
        // Read from the editor's committed item, whose end time follows the new start.
        showsOnceInTheCardDeadlinesOf(members, meeting, ((MeetingDoc) editor.getItem()).getEndDateTime());
    }

    /**
     * A stored decision is edited in its meeting's reopened editor, before and after the meeting's Save: its form offers
     * the meeting's chairman as initiator, and each change is stored at the Save.
     */
    @Test
    void aStoredDecisionIsEditedInTheReopenedMeetingAlsoAfterItsSave() throws Exception {
        // The chairman holds no security role; he is only offered as the decision's initiator.
        User creator = newUser("doc_initiator", "meetingdoc_creator"), chairman = newUser();
        Window.Editor editor = newEditor(login(creator), "df$MeetingDoc");
        MeetingDoc meeting = (MeetingDoc) editor.getItem();
        // As in the other meeting tests, the chairman is the editor's own usersDs instance.
        meeting.setChairman(((CollectionDatasource<User, UUID>) editor.getDsContext().get("usersDs")).getItem(chairman.getId()));
        Solution solution = context.getBean(Metadata.NAME, Metadata.class).create(Solution.class);
        solution.setSolution("Draft");
        // The decision is linked to the new meeting and added to the editor's solutionsDs, so it
        // is saved with the meeting.
        solution.setMeetingDoc(meeting);
        ((CollectionDatasource<Solution, UUID>) editor.getDsContext().get("solutionsDs")).addItem(solution);
        // After this the decision exists only as a stored row.
        editor.commitAndClose();
        ThesisWebWindowManagerImpl windowManager = login(creator);
        // The reopened editor loads the meeting together with its stored decision.
        editor = windowManager.openEditor(windowConfig().getWindowInfo("df$MeetingDoc.edit"), stored(meeting),
                WindowManager.OpenType.NEW_TAB);
        Table<Solution> solutions = (Table<Solution>) editor.getComponentNN("solutionFrame.solutionsTable");
        // Two passes: the first edits before any save in the reopened editor, the second after
        // editor.commit has already saved once.
        for (String text : List.of("Revised", "Final")) {
            // The decision is selected anew from the editor's current item each pass, since a
            // commit may replace the item the table shows.
            solutions.setSelected(((MeetingDoc) editor.getItem()).getSolutions().get(0));
            // The edit action opens df$Solution.edit for the selected decision.
            solutions.getActionNN("edit").actionPerform(null);
            Window form = form(windowManager, "df$Solution.edit");
            // The chairman must be among the options of the decision's initiator field.
            assertTrue(((LookupPickerField<User>) form.getComponentNN("initiator")).getOptionsList().contains(chairman));
            ((TextArea<String>) form.getComponentNN("solution")).setValue(text);
            commitForm(windowManager, "df$Solution.edit");
            // Each pass ends with a Save of the meeting; a false result fails the test at once.
            assertTrue(editor.commit());
        }
        // Only the second pass's text is expected, so the last Save must win.
        assertEquals("Final", context.getBean(DataManager.NAME, DataManager.class).load(LoadContext.create(MeetingDoc.class)
                .setId(meeting.getId()).setView("edit")).getSolutions().get(0).getSolution());
    }

    /**
     * For each user, logs in, refreshes his card deadlines and collects the due dates of every
     * entry for this card. Exactly one entry dated at the given end is expected, so a missing
     * entry gives an empty list and two entries a two-element list, and either fails with the
     * user's login as the message.
     */
    private static void showsOnceInTheCardDeadlinesOf(List<User> users, Card card, Date end) throws Exception {
        for (User user : users) {
            login(user);
            CollectionDatasource<CardDeadlineInfo, UUID> deadlines = ((WebCardDeadlineComponent) ((AppUI) UI.getCurrent())
                    .getTopLevelWindow().getComponentNN("cardDeadline")).getCardDeadlineDatasource();
            // Without a refresh the datasource could miss a meeting saved in another session.
            deadlines.refresh();
            assertEquals(List.of(end.getTime()), deadlines.getItems().stream().filter(info -> card.equals(info.getCard()))
                    .map(info -> info.getDueDate().getTime()).collect(Collectors.toList()), user.getLogin());
        }
    }

    /**
     * The meeting participants' users dialog (wf$UserGroup.add): Search leaves the users whose name holds the text, and the
     * user moved by > is listed on the right; OK adds him to the participants.
     */
    @Test
    void theUsersDialogsSearchNarrowsItsListAndItsRightListShowsTheChosenUser() throws Exception {
        // The participant has no roles; he only has to be findable in the users dialog.
        User initiator = newUser("doc_initiator", "meetingdoc_creator"), participant = newUser();
        // the web client's copy of the users, as its periodic sync brings the new user in
        context.getBean(UsersClientCache.class).selectUserByIdFromMiddleware(participant.getId());
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        ((MeetingDocEditor) newEditor(windowManager, "df$MeetingDoc")).editParticipants();
        // the remove column's caption, given once the column is generated, heads it
        Table<?> participantsTable = (Table<?>) form(windowManager, "meetingParticipantWindow").getComponentNN("meetingParticipantsTable");
        // Unwraps the table to Vaadin's to read the header the client actually shows for the
        // remove column.
        assertEquals("Remove", participantsTable.unwrap(com.vaadin.v7.ui.Table.class)
                .getColumnHeader(participantsTable.getColumn("removeColumn").getId()));
        // fastAdd opens wf$UserGroup.add.
        Button fastAdd = (Button) form(windowManager, "meetingParticipantWindow").getComponentNN("fastAdd");
        fastAdd.getAction().actionPerform(fastAdd);
        TsUserGroupAdd dialog = (TsUserGroupAdd) form(windowManager, "wf$UserGroup.add");
        ((TextField) dialog.getComponentNN("searchText")).setValue(participant.getLogin().toUpperCase());
        Button search = (Button) dialog.getComponentNN("searchButton");
        // The search runs only when its button's action runs, not when the text is typed.
        search.getAction().actionPerform(search);
        Table<User> left = (Table<User>) dialog.getComponentNN("leftTable");
        // The login is random, so only the new user matches and the left list holds exactly his
        // id.
        assertEquals(List.of(participant.getId()), List.copyOf(left.getDatasource().getItemIds()));
        left.setSelected((User) left.getDatasource().getItem(participant.getId()));
        // Moves the selected user from the left list to the right one.
        dialog.moveRight();
        // Reads the right table's item ids from the Vaadin component, which is what the user sees.
        assertEquals(List.of(participant.getId()), List.copyOf(((com.vaadin.v7.ui.Table) WebComponentsHelper
                .unwrap(dialog.getComponentNN("rightTable"))).getItemIds()), "the right-hand list shows the chosen user");
        // OK hands the chosen users back to the participants window.
        commitForm(windowManager, "wf$UserGroup.add");
        CollectionDatasource<MeetingParticipant, UUID> participants = form(windowManager, "meetingParticipantWindow")
                .getDsContext().get("meetingParticipantsDs");
        // The participants datasource holds exactly one participant, the chosen user.
        assertEquals(List.of(participant), participants.getItems().stream().map(MeetingParticipant::getUser)
                .collect(Collectors.toList()));
    }

    /** An office file's Open the documents (df$Doc.observe): the secretary chooses a document's row and opens it. */
    @Test
    void aDocumentChosenInAnOfficeFilesDocumentsListOpens() throws Exception {
        // The document is made while the initiator is logged in.
        login(newUser("doc_initiator"));
        // The document is committed directly, with no editor, so only the observe screen is under
        // test.
        Doc doc = context.getBean(DataManager.NAME, DataManager.class).commit(newDoc("df$SimpleDoc"));
        ThesisWebWindowManagerImpl windowManager = login(newUser("doc_secretary"));
        // The screen receives the document ids to list through its ids parameter.
        Window observe = windowManager.openWindow(windowConfig().getWindowInfo("df$Doc.observe"),
                WindowManager.OpenType.NEW_TAB, Map.of("ids", List.of(doc.getId())));
        Table<Doc> documents = (Table<Doc>) observe.getComponentNN("cardsTable");
        // The row is selected through the table's datasource by the document's id.
        documents.setSelected((Doc) documents.getDatasource().getItem(doc.getId()));
        documents.getActionNN("edit").actionPerform(documents);
        // The editor opened must hold the chosen document.
        assertEquals(doc, ((Window.Editor) form(windowManager, "df$SimpleDoc.edit")).getItem());
    }

    /** The initiator makes a document, adds Endorsement in its Processes tab, gives the roles their users, starts it. */
    private static Doc startEndorsement(User initiator, User endorser, User secretary) throws Exception {
        // The initiator's session stays current for the whole start.
        ThesisWebWindowManagerImpl windowManager = login(initiator);
        Window.Editor editor = newEditor(windowManager, "df$SimpleDoc");
        // Before the process reaches Registration, the registration button must be hidden.
        assertFalse(editor.getComponentNN("registrationButton").isVisible(), "no registration before its state");
        // The secretary fills both the Approver and the Secretary role, so he both approves and
        // registers.
        Doc doc = start(windowManager, editor, "Endorsement", "endorsementStart.form", "Initiator", initiator,
                "Endorsement", endorser, "Approver", secretary, "Secretary", secretary);
        // The start must leave the document in Endorsement, which every caller relies on.
        assertEquals(",Endorsement,", stored(doc).getState());
        return doc;
    }

    /** The editor of a new document of the type's default kind, as the document creator makes it. */
    private static Window.Editor newEditor(ThesisWebWindowManagerImpl windowManager, String type) {
        // The editor's window id is the type followed by .edit, so df$SimpleDoc opens
        // df$SimpleDoc.edit.
        return windowManager.openEditor(windowConfig().getWindowInfo(type + ".edit"), newDoc(type), WindowManager.OpenType.NEW_TAB);
    }

    /** The document's process added in its Processes tab, its roles given their users (role code, user, ...), started. */
    private static Doc start(ThesisWebWindowManagerImpl windowManager, Window.Editor editor, String procCode, String startForm,
                             Object... rolesAndUsers) {
        // openStartForm leaves the start form open; the form id must match the one the process
        // opens.
        Doc doc = openStartForm(editor, procCode, rolesAndUsers);
        // Committing the form starts the process; an id that is not open fails with an
        // AssertionError.
        commitForm(windowManager, startForm);
        return doc;
    }

    /** The document's process added in its Processes tab, its roles given their users, Start process clicked. */
    private static Doc openStartForm(Window.Editor editor, String procCode, Object... rolesAndUsers) {
        // The editor's own item is returned, so callers hold its id, but stored must be used to
        // read the saved data.
        Doc doc = (Doc) editor.getItem();
        ((TextField) editor.getComponentNN("theme")).setValue("Doc " + doc.getId());
        CardProcFrame procFrame = (CardProcFrame) editor.getComponentNN("cardProcFrame");
        // procDs lists the processes offered for the document; the process is picked from it by
        // code.
        CollectionDatasource<Proc, UUID> procDs = procFrame.getDsContext().get("procDs");
        // A missing process code fails the test with an AssertionError.
        Proc proc = procDs.getItems().stream()
                .filter(p -> procCode.equals(p.getCode())).findFirst().orElseThrow(AssertionError::new);
        ((LookupField<Proc>) procFrame.getComponentNN("createProcLookup")).setValue(proc);
        TsCardRolesFrame roles = (TsCardRolesFrame) editor.getComponentNN("cardProcFrame.cardRolesFrame");
        // Reads the varargs in pairs; for "Initiator", a, "Secretary", b it adds two actors, at
        // indices 0 and 2. An odd count throws on index i + 1, and a pair given in the wrong order
        // fails its cast.
        for (int i = 0; i < rolesAndUsers.length; i += 2)
            roles.addProcActor(proc, (String) rolesAndUsers[i], (User) rolesAndUsers[i + 1], false, false);
        Button start = (Button) procFrame.getComponentNN("startProc");
        // Start process opens the process's start form, which callers then find by id.
        start.getAction().actionPerform(start);
        return doc;
    }

    /** The document's process row (wf$CardProc), as its Processes tab lists it. */
    private static CardProc cardProc(Doc doc) {
        // The _local view is enough, since only the row's own attributes such as active are read.
        LoadContext<CardProc> ctx = LoadContext.create(CardProc.class).setView("_local");
        // Looks up the process row by its card's id.
        ctx.setQueryString("select cp from wf$CardProc cp where cp.card.id = :cardId").setParameter("cardId", doc.getId());
        return context.getBean(DataManager.NAME, DataManager.class).load(ctx);
    }

    /** The user opens the stored document and takes the action of the state through its form. */
    private static void takeStep(User user, Doc doc, String action) throws Exception {
        // resolution.form is the form each of these steps opens, so committing it completes the
        // step.
        commitForm(step(user, doc, action), "resolution.form");
    }

    /** The user opens the stored document (in its type's editor) and clicks the action of the state: its form opens. */
    private static ThesisWebWindowManagerImpl step(User user, Doc doc, String action) throws Exception {
        // Every step logs in as its user, so the previous user's session is not reused.
        ThesisWebWindowManagerImpl windowManager = login(user);
        // The editor is picked by the document's meta class name, so a df$MeetingDoc opens
        // df$MeetingDoc.edit.
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo(doc.getMetaClass().getName() + ".edit"),
                stored(doc), WindowManager.OpenType.NEW_TAB);
        ((ActionsFrame) editor.getComponentNN("actionsFrame")).getButtonAction(action).actionPerform(null);
        // Returns the window manager whose open windows hold the form the action opened.
        return windowManager;
    }

    /**
     * Runs the form's windowCommit action, which is what its OK button does.
     */
    private static void commitForm(ThesisWebWindowManagerImpl windowManager, String id) {
        ((AbstractWindow) form(windowManager, id)).getAction("windowCommit").actionPerform(null);
    }

    /**
     * Returns the first open window with this id and fails with a message naming the id when none
     * is open.
     */
    private static Window form(ThesisWebWindowManagerImpl windowManager, String id) {
        return windowManager.getOpenWindows().stream().filter(w -> id.equals(w.getId())).findFirst()
                .orElseThrow(() -> new AssertionError(id + " is not open"));
    }

    /** The user logged in, the main window open as after the login. */
    private static ThesisWebWindowManagerImpl login(User user) throws Exception {
        // Every user made by newUser shares this password.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.login(context, user.getLogin(), "secret");
        AppUI ui = (AppUI) UI.getCurrent();
        // Creates the main window that a real login shows, so the card deadline component exists.
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    /** A user of the Company group with these security roles (as Administration > Users makes one). */
    private static User newUser(String... roleNames) {
        // Users join the administrator's group, loaded by the login admin.
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<User> adminCtx = LoadContext.create(User.class).setView("_local");
        adminCtx.setQueryString("select u from sec$User u where u.login = 'admin'");
        User admin = dataManager.load(adminCtx);
        User user = metadata.create(User.class);
        // A random eight-character suffix keeps logins unique, e.g. doc0a1b2c3d.
        user.setLogin("doc" + UUID.randomUUID().toString().substring(0, 8));
        // The lower-case login is set to the same value, so a login made only of digits and
        // lowercase hex letters is already lower-case.
        user.setLoginLowerCase(user.getLogin());
        user.setName("User " + user.getLogin());
        user.setActive(true);
        user.setGroup(admin.getGroup());
        PasswordEncryption passwordEncryption = context.getBean(PasswordEncryption.NAME, PasswordEncryption.class);
        // The password hash is made with the user's id, so it is computed only after create has
        // given the user one.
        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), "secret"));
        user.setPasswordEncryption(passwordEncryption.getHashMethod());
        // The user and all his role links are committed together in one CommitContext.
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(user);
        // With no role names, the user is committed without any role.
        for (String roleName : roleNames) {
            UserRole userRole = metadata.create(UserRole.class);
            userRole.setUser(user);
            LoadContext<Role> roleCtx = LoadContext.create(Role.class).setView("_local");
            // Roles are loaded by name, so each name must match a role stored in the database.
            roleCtx.setQueryString("select r from sec$Role r where r.name = :name").setParameter("name", roleName);
            userRole.setRole(dataManager.load(roleCtx));
            commitContext.addInstanceToCommit(userRole);
        }
        dataManager.commit(commitContext);
        return user;
    }

    /** A new document of the type's default kind, as the document creator makes it. */
    private static Doc newDoc(String type) {
        // Loads the kind whose document type has this name; the query expects one such kind.
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = :type").setParameter("type", type);
        DocKind kind = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        // Creates the document through the same helper the document creator uses.
        return context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(kind, null, false);
    }

    private static Doc stored(Doc doc) {
        // Loads the document anew in Doc's edit view, so callers read the saved state and not an
        // editor's instance.
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(LoadContext.create(Doc.class).setId(doc.getId())
                        .setView(context.getBean(Metadata.NAME, Metadata.class).getViewRepository().getView(Doc.class, "edit")));
    }

    private static WindowConfig windowConfig() {
        // Window ids used throughout are resolved through this WindowConfig bean.
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
