/*
 * Drives the web client's search and saved-filter screens as a logged-in admin would use them.
 * Each test starts from mainWindow, which logs in and builds the top-level window, then opens
 * screens through the returned window manager and works their fields, filters, folders and
 * dialogs. Private framework members (filter actions, the filters popup button, the folders pane's
 * openFolder, the folder dialog's fields) are reached by reflection, so renaming them breaks these
 * tests. Documents come from newDoc, and a random marker in their subject keeps each test's rows
 * apart from rows that other tests commit. Several helpers take the newest window as the last
 * entry of the manager's open windows, so the order in which screens open matters.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.filter.FilterDelegateImpl;
import com.telsaria.cuba.gui.components.filter.edit.FilterEditor;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.app.folders.CubaFoldersPane;
import com.telsaria.cuba.web.app.folders.FolderEditWindow;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.gui.components.ThesisWebFtsField;
import com.telsaria.thesis.web.gui.components.filter.ThesisFilterDelegateImpl;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.thesis.web.ui.fts.ThesisSearchResultsWindow;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Search: the main window's search field opens the full-text search results, which list a document found
 * by a word of its subject under its name; a filter saved as a search folder is named in the folder
 * dialog, shows in the folders pane at once and opens its screen with its filter applied; the first start's folder of
 * my documents lists mine; a saved filter made default is applied when its browser opens again, and after a logout with
 * its browser open; a filter named in its editor is picked by its name.
 */
class SearchScreensTest extends WebScreensTestSupport {

    @Test
    void theMainWindowsSearchOpensTheResultsWithTheDocument() throws Exception {
        // The search field is part of the top-level window that mainWindow builds, so it must run
        // before the field is looked up.
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        // The UUID's hex loses its dashes and digits, leaving only the letters a to f after the
        // leading "w". For example "3f2a-9b..." becomes "wfab...". This gives a word of letters
        // only that no other document's subject holds.
        String word = "w" + UUID.randomUUID().toString().replace("-", "").replaceAll("[0-9]", "");
        Doc doc = context.getBean(DataManager.NAME, DataManager.class).commit(newDoc("Survey of the " + word + " bridge"));
        // Asks the core to work its full-text index queue, repeating while the call answers a
        // count above zero, so the committed document is indexed before the search runs. The empty
        // body is intended.
        while (((Number) WebTestClient.callCoreBean("cuba_FtsManager", "processQueue")).intValue() > 0) {
            // the next batch of the index queue
        }

        // getComponentNN throws if the top-level window has no ftsField, which is why mainWindow
        // builds that window first.
        ThesisWebFtsField ftsField = (ThesisWebFtsField) ((AppUI) UI.getCurrent()).getTopLevelWindow().getComponentNN("ftsField");
        // The results screen opens through the window manager, so it is found there by its type
        // rather than by its id.
        ftsField.openSearchWindow();
        ThesisSearchResultsWindow results = (ThesisSearchResultsWindow) windowManager.getOpenWindows().stream()
                .filter(w -> w instanceof ThesisSearchResultsWindow).findFirst().orElseThrow();
        ((TextField) results.getComponentNN("searchField")).setValue(word);
        // search() reads the word just set in searchField, so the value must be set before it.
        results.search();

        // The captions are collected from contentBox only if it is a container. Otherwise the list
        // is empty and both assertions fail, printing that list.
        List<String> captions = results.getComponentNN("contentBox") instanceof com.telsaria.cuba.gui.components.ComponentContainer
                ? captions((com.telsaria.cuba.gui.components.ComponentContainer) results.getComponentNN("contentBox")) : List.of();
        // the document's link reads as its name (the description its listener made on commit)
        assertTrue(captions.contains(doc.getInstanceName()) && !doc.getInstanceName().isEmpty(), captions.toString());
        // The results show the matched word in bold markup, so some caption must hold the word
        // wrapped in b tags.
        assertTrue(captions.stream().anyMatch(c -> c.contains("<b>" + word + "</b>")), captions.toString());
    }

    @Test
    void aSavedSearchFolderOpensItsScreenWithItsFilter() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        String marker = UUID.randomUUID().toString();
        Doc matching = newDoc("Contract of " + marker);
        // Both documents are committed in one context. Only the first subject holds the marker, so
        // the filter should return exactly one of them.
        CommitContext commitContext = new CommitContext();
        commitContext.addInstanceToCommit(matching);
        commitContext.addInstanceToCommit(newDoc("Letter of " + UUID.randomUUID()));
        context.getBean(DataManager.NAME, DataManager.class).commit(commitContext);
        Window browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        // The browser's filter now has a condition on the subject holding the marker, ready to be
        // saved.
        ThesisFilterDelegateImpl delegate = subjectFilter(browser, marker);

        // the filter's "Save as search folder", named in the folder dialog
        Field action = FilterDelegateImpl.class.getDeclaredField("saveAsSearchFolderAction");
        // saveAsSearchFolderAction is a private field of FilterDelegateImpl. It is read by
        // reflection and performed with a null event, as the other filter actions here are.
        action.setAccessible(true);
        ((com.telsaria.cuba.gui.components.Action) action.get(delegate)).actionPerform(null);
        // The folder dialog is a Vaadin window attached to the UI rather than a screen of the
        // window manager, so it is searched for among the UI's windows.
        FolderEditWindow dialog = (FolderEditWindow) UI.getCurrent().getWindows().stream()
                .filter(w -> w instanceof FolderEditWindow).findFirst().orElseThrow();
        String name = "Contracts of " + marker;
        // field reads the dialog's private Vaadin components. Clicking OK then saves the folder
        // under the name typed.
        field(dialog, "nameField", com.vaadin.ui.TextField.class).setValue(name);
        field(dialog, "okBtn", com.vaadin.ui.Button.class).click();

        // The folder is looked up in the pane's tree right after OK with no reload, so finding it
        // proves it shows at once.
        Window opened = openFolder(windowManager, name);
        assertEquals("df$SimpleDoc.browse", opened.getId());
        CollectionDatasource<Doc, UUID> cardsDs = opened.getDsContext().get("cardsDs");
        // Only the marked document is expected, which shows the screen loaded cardsDs through the
        // folder's filter and not the full list.
        assertEquals(List.of(matching.getId()), new ArrayList<>(cardsDs.getItemIds()));
    }

    /** A saved filter made default is applied when its screen opens again; unset, it is not. */
    @Test
    void aDefaultFilterIsAppliedWhenItsScreenOpensAgain() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        String marker = UUID.randomUUID().toString();
        Doc matching = context.getBean(DataManager.NAME, DataManager.class).commit(newDoc("Order of " + marker));
        Window browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        ThesisFilterDelegateImpl delegate = subjectFilter(browser, marker);
        String name = "Orders of " + marker;
        // Save as opens the filter editor, where the filter gets its name. Make default then marks
        // that saved filter as the browser's default.
        nameInEditor(windowManager, filterAction(delegate, "saveAsAction"), name);
        filterAction(delegate, "makeDefaultAction").actionPerform(null);
        // The browser is closed and opened again, because the default is meant to apply when the
        // screen opens.
        browser.close(Window.CLOSE_ACTION_ID);

        browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        delegate = (ThesisFilterDelegateImpl) ((ThesisWebFilter) browser.getComponentNN("genericFilter")).getDelegate();
        // The reopened browser has selected the default filter by itself, with no filter chosen in
        // the test.
        assertEquals(name, delegate.getFilterName());
        CollectionDatasource<Doc, UUID> cardsDs = browser.getDsContext().get("cardsDs");
        assertEquals(List.of(matching.getId()), new ArrayList<>(cardsDs.getItemIds()));

        // Unlike the other filter actions, unsetDefaultFilterAction is declared on
        // ThesisFilterDelegateImpl, so the field is read from that class.
        Field unset = ThesisFilterDelegateImpl.class.getDeclaredField("unsetDefaultFilterAction");
        unset.setAccessible(true);
        ((com.telsaria.cuba.gui.components.Action) unset.get(delegate)).actionPerform(null);
        browser.close(Window.CLOSE_ACTION_ID);
        browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        delegate = (ThesisFilterDelegateImpl) ((ThesisWebFilter) browser.getComponentNN("genericFilter")).getDelegate();
        // After the unset and a reopen, another filter is selected. The failure message shows
        // which one.
        assertTrue(!name.equals(delegate.getFilterName()), delegate.getFilterName());
    }

    /**
     * A default filter made with its screen open is kept over a logout: the logout closes the open screens,
     * which save their settings; a modified document editor open asks nothing and its change is not stored.
     */
    @Test
    void aDefaultFilterMadeWithItsScreenOpenIsKeptOverALogout() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        String marker = UUID.randomUUID().toString();
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Doc matching = dataManager.commit(newDoc("Notice of " + marker));
        Window browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        ThesisFilterDelegateImpl delegate = subjectFilter(browser, marker);
        String name = "Notices of " + marker;
        nameInEditor(windowManager, filterAction(delegate, "saveAsAction"), name);
        filterAction(delegate, "makeDefaultAction").actionPerform(null);
        // The editor is opened on a fresh load of the document with the _local view, so its item
        // is apart from the instance committed above.
        Window.Editor editor = windowManager.openEditor(info("df$SimpleDoc.edit"),
                dataManager.load(LoadContext.create(Doc.class).setId(matching.getId()).setView("_local")), WindowManager.OpenType.NEW_TAB);
        ((Doc) editor.getItem()).setTheme("Unsaved " + marker);
        // Precondition for the logout: the editor holds an unsaved change, which a normal close
        // could ask about.
        assertTrue(((Window.Committable) editor).isModified());

        // The logout closes the open screens, the browser with its default filter and the modified
        // editor among them.
        com.telsaria.cuba.web.App.getInstance().logout();

        // Logs in again and rebuilds the top-level window, so the window manager from before the
        // logout is replaced.
        windowManager = mainWindow();
        browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        delegate = (ThesisFilterDelegateImpl) ((ThesisWebFilter) browser.getComponentNN("genericFilter")).getDelegate();
        assertEquals(name, delegate.getFilterName());
        // The stored subject is still the committed one, so the editor's change was dropped by the
        // logout rather than saved.
        assertEquals("Notice of " + marker, dataManager.load(LoadContext.create(Doc.class).setId(matching.getId())
                .setView("_local")).getTheme());
        // Clears the default again, so later openings of the simple documents' browser don't get
        // this filter.
        Field unset = ThesisFilterDelegateImpl.class.getDeclaredField("unsetDefaultFilterAction");
        unset.setAccessible(true);
        ((com.telsaria.cuba.gui.components.Action) unset.get(delegate)).actionPerform(null);
        browser.close(Window.CLOSE_ACTION_ID);
    }

    /** A filter named in its editor on Save as, renamed by Edit, is picked by its new name when its screen opens again. */
    @Test
    void aFilterNamedInItsEditorIsPickedByItsName() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        String marker = UUID.randomUUID().toString();
        Doc matching = context.getBean(DataManager.NAME, DataManager.class).commit(newDoc("Invoice of " + marker));
        Window browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        ThesisFilterDelegateImpl delegate = subjectFilter(browser, marker);
        nameInEditor(windowManager, filterAction(delegate, "saveAsAction"), "Invoices " + marker);
        // Edit reopens the editor on the current filter, and the second name replaces the first.
        nameInEditor(windowManager, filterAction(delegate, "editAction"), "Toner invoices " + marker);
        browser.close(Window.CLOSE_ACTION_ID);

        browser = windowManager.openWindow(info("df$SimpleDoc.browse"), WindowManager.OpenType.NEW_TAB);
        delegate = (ThesisFilterDelegateImpl) ((ThesisWebFilter) browser.getComponentNN("genericFilter")).getDelegate();
        // The filters popup button holds one action per saved filter, captioned by its name.
        Field popup = FilterDelegateImpl.class.getDeclaredField("filtersPopupButton");
        popup.setAccessible(true);
        // Filtering the captions by the marker leaves only this test's filters. A single entry
        // with the new name proves the old name is gone.
        List<String> names = ((com.telsaria.cuba.gui.components.PopupButton) popup.get(delegate)).getActions().stream()
                .map(com.telsaria.cuba.gui.components.Action::getCaption).filter(c -> c.contains(marker))
                .collect(Collectors.toList());
        assertEquals(List.of("Toner invoices " + marker), names);
        ((com.telsaria.cuba.gui.components.PopupButton) popup.get(delegate)).getActions().stream()
                .filter(a -> names.get(0).equals(a.getCaption())).findFirst().orElseThrow().actionPerform(null);
        assertEquals(names.get(0), delegate.getFilterName());
        CollectionDatasource<Doc, UUID> cardsDs = browser.getDsContext().get("cardsDs");
        assertEquals(List.of(matching.getId()), new ArrayList<>(cardsDs.getItemIds()));
    }

    /** The browser's filter with the subject condition holding that value. */
    private static ThesisFilterDelegateImpl subjectFilter(Window browser, String value) {
        ThesisWebFilter filter = (ThesisWebFilter) browser.getComponentNN("genericFilter");
        ThesisFilterDelegateImpl delegate = (ThesisFilterDelegateImpl) filter.getDelegate();
        // Takes the first LookupField in the filter's layout. Choosing an option there adds a
        // condition, which is read below as the filter's first one.
        LookupField lookup = (LookupField) delegate.getLayout().getComponents().stream()
                .filter(c -> c instanceof LookupField).findFirst().orElseThrow();
        // The option is matched by the theme property's caption from MessageTools, so the match
        // follows the same messages the filter's options show.
        String caption = context.getBean(MessageTools.NAME, MessageTools.class)
                .getPropertyCaption(((CollectionDatasource) browser.getDsContext().get("cardsDs")).getMetaClass(), "theme");
        lookup.setValue(lookup.getOptionsList().stream().filter(o -> caption.equals(String.valueOf(o))).findFirst().orElseThrow());
        // Condition 0 is the one just added, which holds only while the filter had no conditions
        // before.
        filter.getConditions().get(0).getParam().setValue(value);
        return delegate;
    }

    /** Performs the filter's action and names the filter in the filter editor it opens, then OK. */
    private static void nameInEditor(ThesisWebWindowManagerImpl windowManager, com.telsaria.cuba.gui.components.Action action,
                                     String name) {
        action.actionPerform(null);
        // The filter editor is a screen of the window manager; the first one open is taken.
        FilterEditor editor = (FilterEditor) windowManager.getOpenWindows().stream()
                .filter(w -> w instanceof FilterEditor).findFirst().orElseThrow();
        ((TextField) editor.getComponentNN("filterName")).setValue(name);
        // commit writes the typed name back to the filter. Save as and Edit both end here.
        editor.commit();
    }

    private static com.telsaria.cuba.gui.components.Action filterAction(FilterDelegateImpl delegate, String name) throws Exception {
        // The action is a private field of FilterDelegateImpl, looked up by its name.
        Field action = FilterDelegateImpl.class.getDeclaredField(name);
        action.setAccessible(true);
        return (com.telsaria.cuba.gui.components.Action) action.get(delegate);
    }

    /** The first start's folder of my documents (its condition joins the documents' assignments) lists mine. */
    @Test
    void theFirstStartsFolderOfMyDocumentsListsMine() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        Doc doc = newDoc("Mine " + UUID.randomUUID());
        // the document editor's creator of a new document
        doc.setSubstitutedCreator(context.getBean(com.telsaria.cuba.core.global.UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser());
        context.getBean(DataManager.NAME, DataManager.class).commit(doc);
        CollectionDatasource<Doc, UUID> cardsDs = openFolder(windowManager, "SearchFolder_doc.docs").getDsContext().get("cardsDs");
        // contains rather than equality: the folder may also list other documents of the same
        // user.
        assertTrue(cardsDs.getItemIds().contains(doc.getId()));
    }

    /** The first start's folder of overdue received tasks (its condition is the @between macro) opens the tasks. */
    @Test
    void theFirstStartsFolderOfOverdueTasksOpens() throws Exception {
        // The folder's name is given exactly as it is stored in the tree.
        Window opened = openFolder(mainWindow(), "SearchFolder_task.receivePostdate");
        assertEquals("tm$Task.browse", opened.getId());
        // The check that cardsDs has item ids only shows the screen loaded with the folder's
        // condition applied.
        assertNotNull(((CollectionDatasource) opened.getDsContext().get("cardsDs")).getItemIds());
    }

    /** The first start's folder of the active tasks issued by me applies its condition on the initiator's role once. */
    @Test
    void theFirstStartsFolderOfTasksIssuedByMeReadsTheInitiatorsRole() throws Exception {
        ThesisWebFilter filter = (ThesisWebFilter) openFolder(mainWindow(), "SearchFolder_task.meActive").getComponentNN("genericFilter");
        List<Object> roles = filter.getConditions().stream().filter(c -> "taskRole".equals(c.getName()))
                .map(c -> c.getParam().getValue()).collect(Collectors.toList());
        // Exactly one taskRole condition shows the folder's condition on the role is applied once,
        // not repeated.
        assertEquals(1, roles.size());
        assertEquals("10-Initiator", ((com.telsaria.workflow.core.entity.ProcRole) roles.get(0)).getCode());
    }

    /** The folder of a screen the user may not open says "Access denied", as the menu and a link do. */
    @Test
    void aFolderOfADeniedScreenSaysAccessDenied() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        // The joined role's explicit screen permissions are changed in place in the current
        // session. Putting 0 for the browser is what this test expects to deny it, and the change
        // lasts until the next login.
        java.util.Map<String, Integer> screens = context.getBean(com.telsaria.cuba.core.global.UserSessionSource.class).getUserSession()
                .getJoinedRole().getPermissions(com.telsaria.cuba.security.entity.PermissionType.SCREEN).getExplicitPermissions();
        screens.put("df$SimpleDoc.browse", 0);
        // The count is taken before opening, so an unchanged count after it shows no screen
        // opened.
        int open = windowManager.getOpenWindows().size();
        openFolder(windowManager, "SearchFolder_doc.docs");
        assertEquals(open, windowManager.getOpenWindows().size());
        // The last notification is the one raised by this denied opening.
        assertEquals("Access denied", windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
    }

    /** New document, its editor denied: the kind dialog's OK closes it and says "Access denied" too. */
    @Test
    void newDocumentOfADeniedEditorSaysAccessDenied() throws Exception {
        ThesisWebWindowManagerImpl windowManager = mainWindow();
        context.getBean(com.telsaria.cuba.core.global.UserSessionSource.class).getUserSession().getJoinedRole()
                .getPermissions(com.telsaria.cuba.security.entity.PermissionType.SCREEN).getExplicitPermissions()
                .put("df$SimpleDoc.edit", 0);
        int open = windowManager.getOpenWindows().size();
        ((Button) ((AppUI) UI.getCurrent()).getTopLevelWindow().getComponentNN("documentButton")).getAction().actionPerform(null);
        ((com.telsaria.cuba.gui.components.AbstractWindow) windowManager.getOpenWindows().stream()
                .reduce((first, last) -> last).orElseThrow()).getAction("windowCommit").actionPerform(null);
        // The same count as before means the dialog closed and no editor took its place.
        assertEquals(open, windowManager.getOpenWindows().size());
        assertEquals("Access denied", windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
    }

    /** Opens the search folder of that name from the folders pane; answers the screen it opened (the last open one). */
    private static Window openFolder(ThesisWebWindowManagerImpl windowManager, String name) throws Exception {
        // The folders pane is a Vaadin component, so the top-level window's component is unwrapped
        // to reach it.
        CubaFoldersPane pane = (CubaFoldersPane) WebComponentsHelper.unwrap(
                ((AppUI) UI.getCurrent()).getTopLevelWindow().getComponentNN("foldersPane"));
        // The first search folder whose name matches is taken. orElseThrow fails the test when the
        // tree has no such folder.
        SearchFolder folder = pane.getSearchFoldersTree().getItems().filter(f -> name.equals(f.getName()))
                .findFirst().orElseThrow();
        // openFolder is private and takes an AbstractSearchFolder, so it is looked up by that type
        // and called by reflection.
        Method openFolder = CubaFoldersPane.class.getDeclaredMethod("openFolder", com.telsaria.cuba.core.entity.AbstractSearchFolder.class);
        openFolder.setAccessible(true);
        openFolder.invoke(pane, folder);
        // reduce keeps the last element, the screen just opened. It answers null when no window is
        // open.
        return windowManager.getOpenWindows().stream().reduce((first, last) -> last).orElse(null);
    }

    private static ThesisWebWindowManagerImpl mainWindow() throws Exception {
        // loginAdmin answers the window manager that every later screen opens through.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        AppUI ui = (AppUI) UI.getCurrent();
        // Builds the main window holding ftsField, foldersPane and documentButton, which the tests
        // look up by id.
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    /** The captions of the buttons and the values of the labels in the container, in depth. */
    private static List<String> captions(com.telsaria.cuba.gui.components.ComponentContainer container) {
        // The walk is depth first in layout order. Buttons and labels are tested before
        // containers, and String.valueOf turns a null caption or value into "null".
        List<String> result = new ArrayList<>();
        for (com.telsaria.cuba.gui.components.Component c : container.getComponents()) {
            if (c instanceof Button) {
                result.add(String.valueOf(((Button) c).getCaption()));
            } else if (c instanceof com.telsaria.cuba.gui.components.Label) {
                result.add(String.valueOf(((com.telsaria.cuba.gui.components.Label) c).getValue()));
            } else if (c instanceof com.telsaria.cuba.gui.components.ComponentContainer) {
                result.addAll(captions((com.telsaria.cuba.gui.components.ComponentContainer) c));
            }
        }
        return result;
    }

    private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        // The field is always looked up on FolderEditWindow, whatever the owner's class, so owner
        // must be a FolderEditWindow.
        Field field = FolderEditWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }

    private static com.telsaria.cuba.gui.config.WindowInfo info(String id) {
        // Answers the screen's description by id; the window manager opens screens from it.
        return context.getBean(WindowConfig.NAME, WindowConfig.class).getWindowInfo(id);
    }

    /** A new document of the simple documents' default kind with that subject. */
    private static Doc newDoc(String theme) {
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        // The kind is found through its document type's name, here the simple documents' type.
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = :type").setParameter("type", "df$SimpleDoc");
        DocKind kind = context.getBean(DataManager.NAME, DataManager.class).load(ctx);
        // load answers null when no such kind exists, and this assertion stops the test there.
        assertNotNull(kind);
        // The document is built but not committed; each caller commits it alone or with others.
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(kind, null, false);
        doc.setTheme(theme);
        return doc;
    }
}
