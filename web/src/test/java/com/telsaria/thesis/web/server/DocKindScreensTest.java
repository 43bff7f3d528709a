/*
 * Drives the document-kind screens through the web window manager the way a user would, after an
 * administrator login on each test. The openNewKind helper opens the kind editor on a fresh
 * entity, types a name and picks the simple-document type from the editor's own type list. The
 * createKind helper commits that editor and returns its item. The tests then open the browser, the
 * processes dialog, the numerator editor or the kind editor again and act on their components by
 * id. Results are checked on the screens (open windows, the last notification) or by reloading
 * entities through DataManager. Each kind name carries a random UUID, so one test's kinds do not
 * meet another's under the same name.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.dockind.DocKindBrowser;
import com.telsaria.thesis.web.ui.dockind.DocKindProcsEditor;
import com.telsaria.thesis.gui.components.ThesisWebTokenList;
import com.telsaria.workflow.core.entity.Proc;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The document kinds' reference book (df$DocKind.browse, df$DocKind.edit): the editor commits a new kind of a document
 * type and the browser lists it; a second kind of the same name and type is refused with the editor's message; a stored
 * kind's field settings are listed and changed in its editor.
 */
class DocKindScreensTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAKindAndTheBrowserListsIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // A random suffix keeps this kind's name apart from any kind already stored, so the
        // duplicate-name rule cannot refuse the commit.
        String name = "Kind " + UUID.randomUUID();
        DocKind kind = createKind(windowManager, name);
        // A commit that passes closes the editor, so any kind editor still open here would mean
        // the commit was refused.
        assertFalse(windowManager.getOpenWindows().stream().anyMatch(w -> w instanceof Window.Editor),
                "the editor closed after its commit");

        Window browser = windowManager.openWindow(windowConfig().getWindowInfo("df$DocKind.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(DocKindBrowser.class, browser);
        // dkDs is the browser's list of kinds; the new kind is found in it by its unique name, and
        // its id then proves it is the committed entity.
        CollectionDatasource<DocKind, UUID> dkDs = browser.getDsContext().get("dkDs");
        DocKind listed = dkDs.getItems().stream().filter(k -> name.equals(k.getName())).findFirst().orElseThrow();
        assertEquals(kind.getId(), listed.getId());
        assertEquals("df$SimpleDoc", listed.getDocType().getName());
    }

    @Test
    void aSecondKindOfTheSameNameAndTypeIsRefused() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        String name = "Kind " + UUID.randomUUID();
        createKind(windowManager, name);

        // A second editor with the same name and the same simple-document type; its commit is the
        // one expected to be refused.
        Window.Editor editor = openNewKind(windowManager, name);
        editor.commitAndClose();

        // A refused commitAndClose leaves the editor among the open windows, and its message is
        // the newest notification, read from the end of the list.
        assertTrue(windowManager.getOpenWindows().contains(editor), "the editor stays open");
        assertEquals("A document kind of this type with this name already exists",
                windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
    }

    /** The browser's Processes opens the kind's processes dialog (the project's token list), which offers its type's
     *  processes; its OK keeps the choice of only the selected processes (set by the controller's plain setter). */
    @Test
    @SuppressWarnings("unchecked")
    void theProcessesDialogOffersTheTypesProcesses() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DocKind kind = createKind(windowManager, "Kind " + UUID.randomUUID());
        DocKindBrowser browser = (DocKindBrowser) windowManager.openWindow(windowConfig().getWindowInfo("df$DocKind.browse"),
                WindowManager.OpenType.NEW_TAB);
        CollectionDatasource<DocKind, UUID> dkDs = browser.getDsContext().get("dkDs");
        ((com.telsaria.cuba.gui.components.Table<DocKind>) browser.getComponentNN("dkTable")).setSelected(dkDs.getItem(kind.getId()));
        // The controller's handler is called directly after the kind is selected in dkTable, so
        // the dialog opens for that kind.
        browser.OpenDocKindProcsEditor();

        // The dialog is found among the open windows by its class; if none opened, the test fails
        // with an AssertionError.
        DocKindProcsEditor dialog = (DocKindProcsEditor) windowManager.getOpenWindows().stream()
                .filter(w -> w instanceof DocKindProcsEditor).findFirst().orElseThrow(AssertionError::new);
        CollectionDatasource<Proc, UUID> processesDs = dialog.getDsContext().get("processesDs");
        assertTrue(processesDs.getItems().stream().anyMatch(p -> "Endorsement".equals(p.getCode())));
        assertInstanceOf(ThesisWebTokenList.class, dialog.getComponentNN("listProcs"));

        com.telsaria.cuba.gui.components.OptionsGroup<String, String> option = dialog.getComponentNN("useAllProcsOption");
        // The second entry of the options list is chosen; the final assertion expects useAllProcs
        // to be false, so this entry is the "only the selected processes" choice.
        option.setValue(option.getOptionsList().get(1));
        dialog.commitAndClose();
        // Reloading with the _local view reads the flag as stored, not as held in the test's own
        // instance.
        DocKind stored = context.getBean(DataManager.NAME, DataManager.class).reload(kind, "_local");
        assertFalse(stored.getUseAllProcs(), "only the selected processes");
    }

    /**
     * A kind given a numerator that numbers on creation in its editor: its new documents take that numerator's numbers,
     * from the initial value given in the numerator's editor (df$Numerator.edit), which shows the stored numerator's format
     * again and keeps it.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aNewDocumentTakesItsNumberFromItsKindsNumerator() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Numerator numerator = context.getBean(Metadata.NAME, Metadata.class).create(Numerator.class);
        // The first eight characters of a random UUID, after "N", give a code and format prefix
        // that no other numerator shares.
        String prefix = "N" + UUID.randomUUID().toString().substring(0, 8);
        numerator.setCode(prefix);
        numerator.setLocName(com.telsaria.thesis.core.entity.multi_language.MultiLanguageString.createForDefaultLocale(prefix));
        numerator.setNumeratorFormat(prefix + "-[number]");
        Window.Editor numeratorEditor = windowManager.openEditor(windowConfig().getWindowInfo("df$Numerator.edit"),
                numerator, WindowManager.OpenType.THIS_TAB);
        ((TextField<Integer>) numeratorEditor.getComponentNN("initialValueTF")).setValue(100);
        // The commit stores the numerator with its format and the initial value of 100.
        numeratorEditor.commitAndClose();
        // opened again, the stored numerator shows its format by the placeholders' captions and its sample; OK keeps it
        Window.Editor reopened = windowManager.openEditor(windowConfig().getWindowInfo("df$Numerator.edit"), context.getBean(
                DataManager.NAME, DataManager.class).load(LoadContext.create(Numerator.class).setId(numerator.getId())),
                WindowManager.OpenType.THIS_TAB);
        assertEquals(prefix + "-[sequence number]", ((TextArea<String>) reopened.getComponentNN("numberFormatTA")).getValue());
        assertEquals(prefix + "-12345", ((TextField<String>) reopened.getComponentNN("sampleTF")).getValue());
        // Committing the reopened editor must turn the shown captions back into the stored format,
        // which the document number checked at the end depends on.
        reopened.commitAndClose();

        Window.Editor editor = openNewKind(windowManager, "Kind " + UUID.randomUUID());
        CollectionDatasource<Numerator, UUID> numeratorsDs = editor.getDsContext().get("numeratorsDs");
        // The numerator is taken from the editor's own numeratorsDs by its code, so the lookup is
        // given one of its offered items.
        Numerator offered = numeratorsDs.getItems().stream().filter(n -> prefix.equals(n.getCode())).findFirst().orElseThrow();
        ((LookupField<Numerator>) editor.getComponentNN("numerator")).setValue(offered);
        ((LookupField<NumeratorType>) editor.getComponentNN("numeratorType")).setValue(NumeratorType.ON_CREATE);
        editor.commitAndClose();

        // After commitAndClose, the editor's item is the committed kind that the document is
        // created from.
        DocKind kind = (DocKind) editor.getItem();
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(kind, null, false);
        // With format prefix-[number] and initial value 100, the expected number shows the
        // placeholder filled with 100 padded to five digits, so the first document takes the
        // initial value itself.
        assertEquals(prefix + "-00100", doc.getNumber());
    }

    /** A stored kind opened again lists its field settings (loaded once the editor's item is set); a field made
     *  required there is kept with the kind. */
    @Test
    void aStoredKindsEditorListsAndKeepsItsFieldSettings() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DocKind kind = createKind(windowManager, "Kind " + UUID.randomUUID());

        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$DocKind.edit"), kind,
                WindowManager.OpenType.THIS_TAB);
        // fieldsDs holds the kind's field settings, one FieldInfo per field, found here by the
        // field's name.
        CollectionDatasource<FieldInfo, UUID> fieldsDs = editor.getDsContext().get("fieldsDs");
        FieldInfo comment = fieldsDs.getItems().stream().filter(f -> "comment".equals(f.getName())).findFirst().orElseThrow();
        assertFalse(comment.getRequired());
        // The flag is set by property name on the listed item, as a table edit would, so the
        // editor's commit carries it.
        comment.setValue("required", true);
        editor.commitAndClose();

        // The kind is reloaded with the docKind-browse view, and getField looks up the stored
        // setting for the comment field.
        DocKind stored = context.getBean(DataManager.NAME, DataManager.class).reload(kind, "docKind-browse");
        assertTrue(stored.getField("comment").getRequired(), "the comment is required by the kind");
    }

    /** The browser's Change moves the selected kind's documents to the kind picked in the lookup it opens. */
    @Test
    @SuppressWarnings("unchecked")
    void theChangeActionGivesTheKindsDocumentsThePickedKind() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DocKind from = createKind(windowManager, "Kind " + UUID.randomUUID());
        DocKind to = createKind(windowManager, "Kind " + UUID.randomUUID());
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The document is committed so that the Change action has a stored document of the old
        // kind to move.
        Doc doc = dataManager.commit(context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(from, null, false));

        DocKindBrowser browser = (DocKindBrowser) windowManager.openWindow(windowConfig().getWindowInfo("df$DocKind.browse"),
                WindowManager.OpenType.NEW_TAB);
        Table<DocKind> dkTable = (Table<DocKind>) browser.getComponentNN("dkTable");
        dkTable.setSelected(browser.getDsContext().<CollectionDatasource<DocKind, UUID>>get("dkDs").getItem(from.getId()));
        dkTable.getActionNN("change").actionPerform(null);
        // WebScreens keeps the last dialog's actions in a private field, read here by reflection;
        // the dialog's first action is performed to go on to the lookup.
        Field dialogActions = WebScreens.class.getDeclaredField("lastDialogActions");
        dialogActions.setAccessible(true);
        ((Action[]) dialogActions.get(AppUI.getCurrent().getScreens()))[0].actionPerform(null);

        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        // The lookup opened by the dialog is the last open window, and it is a DocKindBrowser.
        DocKindBrowser lookup = (DocKindBrowser) windows.get(windows.size() - 1);
        Table<DocKind> lookupTable = (Table<DocKind>) lookup.getComponentNN("dkTable");
        lookupTable.setSelected(lookup.getDsContext().<CollectionDatasource<DocKind, UUID>>get("dkDs").getItem(to.getId()));
        // select() hands the kind selected in the lookup's table back to the Change action, which
        // then moves the document.
        lookup.select();

        // The document is reloaded with the edit view so its kind is read from the store.
        assertEquals(to.getId(), dataManager.reload(doc, "edit").getDocKind().getId());
    }

    /** The browser's Create > Copy opens the selected kind's copy with its processes; its editor saves it. */
    @Test
    @SuppressWarnings("unchecked")
    void theCopyActionOpensTheKindsCopyAndItsEditorSavesIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc' and k.name = 'Document'");
        // The source is the stored kind named Document of the simple-document type, loaded by
        // query as one entity.
        DocKind source = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        DocKindBrowser browser = (DocKindBrowser) windowManager.openWindow(windowConfig().getWindowInfo("df$DocKind.browse"),
                WindowManager.OpenType.NEW_TAB);
        ((Table<DocKind>) browser.getComponentNN("dkTable")).setSelected(
                browser.getDsContext().<CollectionDatasource<DocKind, UUID>>get("dkDs").getItem(source.getId()));
        ((PopupButton) browser.getComponentNN("createButton")).getAction("copy").actionPerform(null);

        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        // The copy's editor is the last open window after the Copy action.
        Window.Editor editor = (Window.Editor) windows.get(windows.size() - 1);
        ((TextField) editor.getComponentNN("name")).setValue("Copy " + UUID.randomUUID());
        // A fresh name is typed because a kind with the source's name and type would be refused on
        // commit, as the duplicate test shows.
        editor.commitAndClose();

        // The copy is reloaded with the edit view so its type and processes are read as stored.
        DocKind copy = context.getBean(DataManager.NAME, DataManager.class).reload((DocKind) editor.getItem(), "edit");
        assertEquals("df$SimpleDoc", copy.getDocType().getName());
        assertFalse(copy.getProcs().isEmpty(), "the source kind's processes");
    }

    /**
     * Opens and commits a new kind; the editor's item after the commit is the stored kind the
     * caller goes on with.
     */
    private DocKind createKind(ThesisWebWindowManagerImpl windowManager, String name) {
        Window.Editor editor = openNewKind(windowManager, name);
        editor.commitAndClose();
        return (DocKind) editor.getItem();
    }

    /** A new kind of the simple document's type in its editor, its name typed in. */
    @SuppressWarnings("unchecked")
    private Window.Editor openNewKind(ThesisWebWindowManagerImpl windowManager, String name) {
        // The kind is created through Metadata and is new until the editor commits it.
        DocKind kind = context.getBean(Metadata.NAME, Metadata.class).create(DocKind.class);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$DocKind.edit"), kind,
                WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("name")).setValue(name);
        // The type is taken from the editor's own docTypesDs, so the lookup is given one of its
        // offered options.
        CollectionDatasource<CardType, UUID> docTypesDs = editor.getDsContext().get("docTypesDs");
        CardType simpleDoc = docTypesDs.getItems().stream()
                .filter(t -> "df$SimpleDoc".equals(t.getName())).findFirst().orElseThrow();
        ((LookupField<CardType>) editor.getComponentNN("docTypeLookup")).setValue(simpleDoc);
        return editor;
    }

    /**
     * Looked up from the shared context on each call.
     */
    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
