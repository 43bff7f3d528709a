/*
 * Every test logs in through the support class's loginAdmin, gets screens by id from WindowConfig
 * and drives them as a user would: it sets field values, performs named actions and commits. New
 * documents come from newDoc, which loads the type's kind by name and passes it to the document
 * creator's helper, so each editor applies that kind's field settings. Results are checked by
 * loading from DataManager, with the "_local" view or a hand-built View that names only the
 * attributes the test asserts. Windows opened by an action are taken as the newest open window,
 * and the signature test turns the TmConfig flag on only inside a try whose finally turns it off
 * again.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.gui.components.filter.ThesisFilterDelegateImpl;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentFrame;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocBrowser;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocEditor;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.config.TmConfig;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The document screens as the window manager opens them: the simple-document editor (df$SimpleDoc.edit)
 * commits a document the document creator's helper made of the default kind, refuses one without the subject its kind
 * requires and saves a stored document's change; the filter of the simple-document browser (df$SimpleDoc.browse) with
 * one condition loads only the matching documents; a comment added in the editor's discussion frame
 * (cardCommentFrame) is stored and listed; a file uploaded in the editor's attachments frame (cardAttachmentsFrame)
 * is stored with the document; the browser opened from the menu is no lookup (several rows, the resolutions panel's
 * switch), opened to pick it picks one row.
 */
class DocScreensTest extends WebScreensTestSupport {

    @Test
    void theSimpleDocEditorCommitsANewDocument() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The document is built by newDoc, so the editor receives it with the default kind already
        // set, as the document creator would hand it over.
        Doc doc = newDoc("df$SimpleDoc");

        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);
        assertInstanceOf(SimpleDocEditor.class, editor);
        String theme = "Document " + UUID.randomUUID();
        ((TextField) editor.getComponentNN("theme")).setValue(theme);
        // commit reports success as a boolean, and the check below reads the stored state, not the
        // editor's copy.
        assertTrue(((Window.Committable) editor).commit());

        // The document is loaded again by its id with the "_local" view, which carries the theme
        // attribute compared below.
        SimpleDoc stored = dataManager.load(LoadContext.create(SimpleDoc.class).setId(doc.getId()).setView("_local"));
        assertNotNull(stored);
        assertEquals(theme, stored.getTheme());
    }

    @Test
    void aDocumentWhoseKindRequiresTheSubjectIsNotCommittedWithoutOne() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc("df$SimpleDoc");

        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);

        // the default kind of simple documents requires the subject (its fields' settings)
        assertTrue(((TextField) editor.getComponentNN("theme")).isRequired());
        // The theme is left empty, so commit must return false; the null load that follows shows
        // that nothing reached the store either.
        assertFalse(((Window.Committable) editor).commit());
        assertNull(context.getBean(DataManager.NAME, DataManager.class)
                .load(LoadContext.create(SimpleDoc.class).setId(doc.getId()).setView("_local")));
    }

    @Test
    void theSimpleDocEditorSavesAStoredDocumentsChange() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Doc doc = newDoc("df$SimpleDoc");
        // A first editor stores the document as "Draft", which gives the second editor a stored
        // row to change.
        Window.Editor creating = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);
        ((TextField) creating.getComponentNN("theme")).setValue("Draft");
        assertTrue(((Window.Committable) creating).commit());
        // as the browser hands it over: loaded with the browser's view
        SimpleDoc listed = dataManager.load(LoadContext.create(SimpleDoc.class).setId(doc.getId()).setView("_local"));

        // The second editor gets the separately loaded instance and not the one the first editor
        // held, so the test covers saving an entity that arrives from an independent load.
        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                listed, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("theme")).setValue("Final");
        assertTrue(((Window.Committable) editor).commit());

        SimpleDoc stored = dataManager.load(LoadContext.create(SimpleDoc.class).setId(doc.getId()).setView("_local"));
        // The theme read back from storage must be the second editor's value, which means the
        // update was written and not only a new row.
        assertEquals("Final", stored.getTheme());
    }

    @Test
    void theDocumentBrowserFilterWithOneConditionLoadsOnlyTheMatchingDocuments() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // Only the matching document's theme contains this random marker, so a filter on it can
        // select exactly one row even in a shared store.
        String marker = UUID.randomUUID().toString();
        Doc matching = newDoc("df$SimpleDoc");
        matching.setTheme("Contract of " + marker);
        Doc other = newDoc("df$SimpleDoc");
        other.setTheme("Letter of " + UUID.randomUUID());
        // Both documents go into a single CommitContext and are stored before the browser opens,
        // so its first load already includes them.
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(matching);
        commitContext.addInstanceToCommit(other);
        dataManager.commit(commitContext);

        Window browser = windowManager.openWindow(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(SimpleDocBrowser.class, browser);
        ThesisWebFilter filter = (ThesisWebFilter) browser.getComponentNN("genericFilter");
        CollectionDatasource<Doc, UUID> cardsDs = browser.getDsContext().get("cardsDs");
        // Finding the non-matching document first shows that the unfiltered list holds it, so its
        // absence at the end is caused by the filter.
        assertTrue(cardsDs.containsItem(other.getId()), "all documents before the filter is applied");

        // the user picks the subject condition in the filter's new-condition lookup and gives it a value
        LookupField lookup = (LookupField) ((ThesisFilterDelegateImpl) filter.getDelegate()).getLayout()
                .getComponents().stream().filter(c -> c instanceof LookupField).findFirst().orElseThrow();
        // The caption comes from MessageTools for the theme property, so the option is chosen by
        // the same localized text the lookup shows, compared through each option's string form.
        String caption = context.getBean(MessageTools.NAME, MessageTools.class)
                .getPropertyCaption(cardsDs.getMetaClass(), "theme");
        lookup.setValue(lookup.getOptionsList().stream().filter(o -> caption.equals(String.valueOf(o)))
                .findFirst().orElseThrow());
        // Choosing the option in the lookup adds the condition, and the test expects exactly one,
        // which it then fills in.
        assertEquals(1, filter.getConditions().size());
        filter.getConditions().get(0).getParam().setValue(marker);
        // apply reports whether the filter was applied; the datasource is then reloaded under the
        // condition.
        assertTrue(filter.apply(false));

        // The item ids are copied into a list so that one equality check proves both that the
        // matching document is present and that nothing else is.
        assertEquals(List.of(matching.getId()), new ArrayList<>(cardsDs.getItemIds()));
    }

    @Test
    void aBrowserOpenedFromTheMenuIsNoLookupAndOneOpenedToPickPicks() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The document is committed at once because the browser must list it; the instance that
        // commit returns is the one compared with the pick at the end.
        Doc doc = dataManager.commit(newDoc("df$SimpleDoc"));
        WindowInfo info = context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.browse");

        // from the menu: several rows may be selected, and the settings popup switches the resolutions panel
        Window browser = windowManager.openWindow(info, WindowManager.OpenType.NEW_TAB);
        // A browser opened as a plain tab allows several rows to be selected and offers the
        // resolutions switch in its settings popup.
        assertTrue(((Table) browser.getComponentNN("cardsTable")).isMultiSelect());
        assertEquals("Show resolutions", ((ActionsHolder) browser.getComponentNN("tableSettings"))
                .getAction("showResolutions").getCaption());

        // opened to pick: one row, no resolutions panel, Select hands the row to the handler
        List<Object> picked = new ArrayList<>();
        // The handler receives the selected items as a collection and appends them all to picked,
        // so the final check sees exactly what Select handed over.
        AbstractLookup lookup = (AbstractLookup) windowManager.openLookup(info, picked::addAll, WindowManager.OpenType.DIALOG);
        Table cardsTable = (Table) lookup.getComponentNN("cardsTable");
        assertFalse(cardsTable.isMultiSelect());
        assertNull(((ActionsHolder) lookup.getComponentNN("tableSettings")).getAction("showResolutions"));
        // The row to select is taken from the lookup table's own datasource by the stored
        // document's id, so it is the instance the table holds.
        cardsTable.setSelected(cardsTable.getDatasource().getItem(doc.getId()));
        lookup.select();
        // Exactly one item must arrive, and it must equal the committed document.
        assertEquals(List.of(doc), picked);
    }

    @Test
    void aCommentAddedInTheDiscussionFrameIsStoredAndListed() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc("df$SimpleDoc");
        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("theme")).setValue("Discussed");
        // The document is stored before commenting, since the comment query below finds comments
        // by this card's id.
        assertTrue(((Window.Committable) editor).commit());

        CardCommentFrame frame = (CardCommentFrame) editor.getComponentNN("cardCommentFrame");
        String text = "Comment " + UUID.randomUUID();
        frame.getCardCommentTextAreaFrame().getSuggestionTextAreaComponent().setValue(text);
        // The text goes into the frame's text area and is then applied, which is how the frame
        // adds a comment.
        frame.getCardCommentTextAreaFrame().applySuggestionTextArea();

        LoadContext<TsCardComment> ctx = LoadContext.create(TsCardComment.class).setView("_local");
        ctx.setQueryString("select c from ts$CardComment c where c.card.id = :card").setParameter("card", doc.getId());
        // The new document has no other comments, so the stored list must contain exactly this one
        // text.
        assertEquals(List.of(text), context.getBean(DataManager.NAME, DataManager.class).loadList(ctx).stream()
                .map(TsCardComment::getComment).collect(Collectors.toList()));
        // The frame's own datasource must show the comment as well, without a reload being
        // triggered here.
        CollectionDatasource<TsCardComment, UUID> commentDs = frame.getDsContext().get("commentDs");
        assertTrue(commentDs.getItems().stream().anyMatch(c -> text.equals(c.getComment())));
    }

    @Test
    void aFileUploadedToADocumentIsStoredWithIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc("df$SimpleDoc");
        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("theme")).setValue("With a file");
        assertTrue(((Window.Committable) editor).commit());

        Table table = ((ThesisCardAttachmentsFrame) editor.getComponentNN("cardAttachmentsFrame")).getAttachmentsTable();
        // The file action opens an attachment editor as a new window, and the newest open window
        // is then taken to be that editor.
        table.getAction("actions.file").actionPerform(table);
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        // get(size - 1) throws if no window is open, so a missing editor fails the test right
        // here.
        Window.Editor attachmentEditor = (Window.Editor) windows.get(windows.size() - 1);
        byte[] content = "the contract's terms".getBytes(StandardCharsets.UTF_8);
        // The shared upload helper feeds the file name and bytes into the attachment editor's
        // upload field, as a browser upload would.
        CardAttachmentsFrameTest.upload((FileUploadField) attachmentEditor.getComponentNN("frame.uploadField"),
                "terms.txt", content);
        attachmentEditor.commitAndClose();

        // The view holds the name and the file reference, the two things checked below; the file
        // reference is needed to read the stored bytes.
        LoadContext<CardAttachment> ctx = LoadContext.create(CardAttachment.class)
                .setView(new View(CardAttachment.class).addProperty("name").addProperty("file"));
        ctx.setQueryString("select a from wf$CardAttachment a where a.card.id = :card").setParameter("card", doc.getId());
        // load expects a single attachment for this card, which is the one uploaded above.
        CardAttachment stored = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        assertEquals("terms.txt", stored.getName());
        assertTrue(table.getDatasource().containsItem(stored.getId()), "the frame lists it");
        // The bytes read back through FileStorageService must match the uploaded content exactly,
        // so both the file and its link to the attachment were saved.
        assertArrayEquals(content, context.getBean(FileStorageService.NAME, FileStorageService.class)
                .loadFile(stored.getFile()));
    }

    /** A document browser's Create > Copy of a stored document with a file: the copy, with the file, is saved. */
    @Test
    @SuppressWarnings("unchecked")
    void aCopyOfADocumentWithAFileIsSaved() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc doc = newDoc("df$SimpleDoc");
        Window.Editor editor = windowManager.openEditor(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit"),
                doc, WindowManager.OpenType.THIS_TAB);
        String theme = "Copied " + UUID.randomUUID();
        ((TextField) editor.getComponentNN("theme")).setValue(theme);
        assertTrue(((Window.Committable) editor).commit());
        // An attachment is uploaded through the attachments table's file action, so the original
        // document has a file that the copy must bring along.
        Table attachments = ((ThesisCardAttachmentsFrame) editor.getComponentNN("cardAttachmentsFrame")).getAttachmentsTable();
        attachments.getAction("actions.file").actionPerform(attachments);
        Window.Editor attachmentEditor = (Window.Editor) lastWindow(windowManager);
        CardAttachmentsFrameTest.upload((FileUploadField) attachmentEditor.getComponentNN("frame.uploadField"),
                "terms.txt", "the terms".getBytes(StandardCharsets.UTF_8));
        attachmentEditor.commitAndClose();

        Window browser = windowManager.openWindow(
                context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.browse"),
                WindowManager.OpenType.NEW_TAB);
        Table<Doc> cardsTable = (Table<Doc>) browser.getComponentNN("cardsTable");
        // The stored document is selected in the browser first, because the copy action works on
        // the selected row.
        cardsTable.setSelected((Doc) cardsTable.getDatasource().getItem(doc.getId()));
        ((PopupButton) browser.getComponentNN("createButton")).getAction("copy").actionPerform(null);
        // The copy action opens an editor on a new document, and committing it stores the copy.
        Window.Editor copyEditor = (Window.Editor) lastWindow(windowManager);
        assertTrue(((Window.Committable) copyEditor).commit());

        // The view nests the card's theme under the attachment, so the copy's theme can be read
        // straight from the loaded attachment.
        LoadContext<CardAttachment> ctx = LoadContext.create(CardAttachment.class)
                .setView(new View(CardAttachment.class).addProperty("name").addProperty("card", new View(Doc.class)
                        .addProperty("theme")));
        // The query uses the copy editor's item id, so the attachment found belongs to the copy
        // and not to the original.
        ctx.setQueryString("select a from wf$CardAttachment a where a.card.id = :card")
                .setParameter("card", ((Doc) copyEditor.getItem()).getId());
        CardAttachment copied = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        assertEquals("terms.txt", copied.getName());
        assertEquals(theme, ((Doc) copied.getCard()).getTheme());
    }

    /**
     * A stored document's editor Create > Subcard > Document, after a file uploaded with the attachments tab's Upload
     * (its default type marks the document in the lists): the sub-document offers the file and is saved linked to its
     * parent.
     */
    @Test
    void aSubDocumentMadeInADocumentsEditorIsSavedLinkedToIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Doc parent = newDoc("df$SimpleDoc");
        WindowInfo info = context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo("df$SimpleDoc.edit");
        Window.Editor editor = windowManager.openEditor(info, parent, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("theme")).setValue("Parent");
        assertTrue(((Window.Committable) editor).commit());
        // The fast Upload button is given to the helper instead of going through the attachment
        // editor, so the file is attached straight from the tab.
        CardAttachmentsFrameTest.upload(((ThesisCardAttachmentsFrame) editor.getComponentNN("cardAttachmentsFrame"))
                .getFastUploadButton(), "terms.txt", "the terms".getBytes(StandardCharsets.UTF_8));
        // Reloading the parent with "_local" shows its hasAttachments flag set by that upload.
        assertTrue(context.getBean(DataManager.NAME, DataManager.class).reload(parent, "_local").getHasAttachments());

        AppUI.getCurrent().setTheme(App.THEME); // the browser's page has it
        ((PopupButton) editor.getComponentNN("createSubCardButton")).getAction("createSubCard").actionPerform(null);
        // the type dialog's Document, then the document creator's OK
        lastWindow(windowManager).getComponents().stream().filter(c -> c instanceof LinkButton).map(c -> (LinkButton) c)
                .filter(b -> "Document".equals(b.getCaption())).findFirst().orElseThrow().getAction().actionPerform(null);
        // The creator dialog's windowCommit action opens the sub-document's editor, which then
        // becomes the newest window.
        lastWindow(windowManager).getActionNN("windowCommit").actionPerform(null);
        Window.Editor subEditor = (Window.Editor) lastWindow(windowManager);
        // The new sub-document already lists the parent's single file by name before it is saved.
        assertEquals(List.of("terms.txt"), ((Doc) subEditor.getItem()).getAttachments().stream()
                .map(CardAttachment::getName).collect(Collectors.toList()));
        ((TextField) subEditor.getComponentNN("theme")).setValue("Sub-document");
        assertTrue(((Window.Committable) subEditor).commit());

        // The view only needs the parentCard reference, which is then compared with the parent.
        SimpleDoc stored = context.getBean(DataManager.NAME, DataManager.class).load(LoadContext.create(SimpleDoc.class)
                .setId(((Doc) subEditor.getItem()).getId()).setView(new View(SimpleDoc.class).addProperty("parentCard")));
        assertEquals(parent, stored.getParentCard());
    }

    /**
     * The newest window is the last entry of the manager's open windows, which the tests use for a
     * window an action has just opened; with none open the index is -1 and get throws.
     */
    private static Window lastWindow(ThesisWebWindowManagerImpl windowManager) {
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        return windows.get(windows.size() - 1);
    }

    /** With signatures in use the attachments table heads its two signature columns with words. */
    @Test
    void theAttachmentsSignatureColumnsAreCaptioned() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        TmConfig config = context.getBean(Configuration.NAME, Configuration.class).getConfig(TmConfig.class);
        // The flag changes a configuration object that other tests may read, so it is set only
        // within the try.
        config.setUseSignature(true);
        try {
            Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                    .getWindowInfo("df$SimpleDoc.edit"), newDoc("df$SimpleDoc"), WindowManager.OpenType.THIS_TAB);
            // The column headers are read from the Vaadin table that unwrap returns for the
            // frame's attachments table.
            com.vaadin.v7.ui.Table table = WebComponentsHelper.unwrap(
                    editor.getComponentNN("cardAttachmentsFrame.attachmentsTable"));
            assertEquals("Signatures", table.getColumnHeader("signatures"));
            assertEquals("For signing", table.getColumnHeader("sign"));
        } finally {
            // The flag is always reset to false, even when an assertion fails, so later tests see
            // signatures switched off.
            config.setUseSignature(false);
        }
    }

    /** A new document of the type's default kind, as the document creator's OK makes it. */
    private Doc newDoc(String docType) {
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        // The kind is found by the name of its document type, and load expects a single matching
        // kind.
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = :type").setParameter("type", docType);
        DocKind kind = dataManager.load(ctx);
        // A missing kind fails here with a clear message instead of surfacing later as an error
        // inside the document creator.
        assertNotNull(kind, "the default kind of " + docType);
        return context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(kind, null, false);
    }
}
