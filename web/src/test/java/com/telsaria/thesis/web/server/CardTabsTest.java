/*
 * Opens task and document editors as admin and checks the tabs their controllers fill: Security,
 * Opening history, Tree, Dependent tasks, Comments and Links. It also checks a tab the task type
 * hides and the screen history window. Every task comes from save, which opens a new task in the
 * editor and lets an optional Consumer set its parent, primary task or type. save then makes admin
 * the executor, presses the editor's Save and loads the task back with the edit view. open and
 * select reopen an editor and pick a tab by id. lastWindow takes the newest open window, which is
 * how windows opened by actions, lookups and links are found. login makes a top-level window for
 * the current UI after each admin login.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.LinkCard;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.workflow.core.entity.CardRelation;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.ScreenHistoryEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.sys.WebScreens;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.CardSecurityFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.workflow.core.entity.CardRole;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A card editor's tabs that its controller fills: a task's Security tab lists who may open it and its
 * Opening history who opened it and when, a sub-task's tree tab shows it with its parent (Open enabled on the parent's
 * row), its Dependent tasks tab the task made dependent on it; a tab the task type hides stays hidden.
 */
class CardTabsTest extends WebScreensTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void aTasksSecurityTabListsWhoMayOpenItAndItsOpeningHistoryWhoOpenedIt() throws Exception {
        // A null fill gives a plain task with only its name and executor set.
        Task task = save(null);

        TaskEditor editor = open(task);
        // The tab is selected before its frame is read, as a user's click would select it.
        select(editor, "securityTab");
        CardSecurityFrame security = (CardSecurityFrame) editor.getComponentNN("securityFrame");
        // save made admin the task's initiator and executor, so admin must be among the users
        // allowed to open it.
        assertTrue(security.getSecurityDs().getItems().stream().map(SecurityItem::getUser)
                .anyMatch(u -> "admin".equals(u.getLogin())));

        select(editor, "openHistoryTab");
        CollectionDatasource<ScreenHistoryEntity, ?> history = (CollectionDatasource<ScreenHistoryEntity, ?>)
                ((Frame) editor.getComponentNN("entityOpenHistoryFrame")).getDsContext().get("entityOpenHistoryDs");
        // The editors opened by save and open record admin's visits. A non-null createTs shows
        // when the visit happened.
        assertTrue(history.getItems().stream()
                .anyMatch(h -> "admin".equals(h.getUser().getLogin()) && h.getCreateTs() != null));
    }

    /**
     * The folders pane's History lists the user's last opened card first, with its caption and time; a
     * click on a row's caption opens that row's card and closes the window.
     */
    @Test
    @SuppressWarnings("unchecked")
    void theHistoryWindowListsTheLastOpenedCardFirstAndARowsLinkOpensItsCard() throws Exception {
        // Saving both tasks and then opening first before task makes task the last opened card and
        // first the one before it.
        Task first = save(null);
        Task task = save(null);
        open(first);
        open(task);
        WebScreens windowManager = App.getInstance().getWindowManager();
        Window window = windowManager.openWindow(
                windowConfig().getWindowInfo("sec$ScreenHistory.browse"), WindowManager.OpenType.DIALOG);
        List<ScreenHistoryEntity> rows = new ArrayList<>(
                ((CollectionDatasource<ScreenHistoryEntity, ?>) window.getDsContext().get("historyDs")).getItems());
        // The newest row comes first. Its caption starts with the task's name, so startsWith is
        // used rather than equals.
        assertTrue(rows.get(0).getCaption().startsWith(task.getTaskName()) && rows.get(0).getCreateTs() != null);

        // The caption column's cell for the second row, which is first's visit, is a button.
        // Clicking it is the click on the row's link.
        com.vaadin.v7.ui.Table table = ((Table<?>) window.getComponentNN("historyTable")).unwrap(com.vaadin.v7.ui.Table.class);
        ((com.vaadin.ui.Button) table.getColumnGenerator("caption").generateCell(table, rows.get(1).getId(), "caption")).click();
        // The card of the clicked row, first, must be the item of the newest editor.
        assertEquals(first, ((Window.Editor) lastWindow(windowManager)).getItem());
        // Following the link closes the history window.
        assertFalse(windowManager.getOpenWindows().contains(window));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theTreeTabShowsTheSubTaskAndTheDependentTasksTabTheDependentTask() throws Exception {
        Task task = save(null);
        // The parent and the primary task are set through fill before the sub-task's and
        // dependent's editors open.
        Task subTask = save(t -> t.setParentCard(task));
        Task dependent = save(t -> t.setPrimaryTask(task));

        TaskEditor editor = open(subTask);
        select(editor, "taskTreeTab");
        Frame treeFrame = (Frame) editor.getComponentNN("cardTreeFrame");
        CollectionDatasource tree = treeFrame.getDsContext().get("cardTreeDs");
        assertTrue(tree.getItemIds().contains(task.getId()) && tree.getItemIds().contains(subTask.getId()));
        // choosing the parent's row enables Open
        Table treeTable = (Table) treeFrame.getComponentNN("cardTreeTable");
        // Selecting the parent's row, not the sub-task's own, is what must enable Open.
        treeTable.setSelected(tree.getItem(task.getId()));
        assertTrue(treeTable.getActionNN("edit").isEnabled());

        // The editor now shows the parent task, whose Dependent tasks tab should list the task
        // made dependent on it.
        editor = open(task);

        select(editor, "taskDependentTab");
        CollectionDatasource<?, ?> dependents = ((Frame) editor.getComponentNN("taskDependentFrame")).getDsContext()
                .get("dependentTaskDs");
        assertTrue(dependents.getItemIds().contains(dependent.getId()));
    }

    @Test
    void aTabTheTaskTypeHidesStaysHidden() throws Exception {
        WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        TaskType type = metadata.create(TaskType.class);
        type.setName("Quiet " + type.getId());
        type.setEntityType("tm$Task");
        // The XML names the property propertySecurityTab as not visible, which should hide the
        // Security tab.
        type.setFieldsXml("<fields><field name=\"propertySecurityTab\" visible=\"false\"/></fields>");
        // The committed type is kept in its own final variable so the lambda below can refer to
        // it, and the task refers to the stored type.
        TaskType stored = context.getBean(DataManager.NAME, DataManager.class).commit(type);

        Task task = save(t -> t.setTaskType(stored));
        TaskEditor editor = open(task);

        TabSheet tabsheet = (TabSheet) editor.getComponentNN("tabsheet");
        assertFalse(tabsheet.getTab("securityTab").isVisible());
        // Only the named tab is hidden, so Opening history stays visible.
        assertTrue(tabsheet.getTab("openHistoryTab").isVisible());
    }

    /** The Comments tab's tree, all its rows shown, scrolls in a box of a set height above the text area. */
    @Test
    void theCommentsScrollInABoxOfASetHeight() throws Exception {
        TaskEditor editor = open(save(null));
        select(editor, "cardCommentTab");
        Frame frame = (Frame) editor.getComponentNN("cardCommentFrame");
        com.vaadin.v7.ui.TreeTable tree = ((Table<?>) frame.getComponentNN("treeComment"))
                .unwrap(com.vaadin.v7.ui.TreeTable.class);
        // the search's close button shows only with the search field
        assertFalse(frame.getComponentNN("closeSearch").isVisible());
        // Walks up the Vaadin parents of the tree until a component whose style names include
        // discussion-tree-scroll-box. Splitting on spaces matches whole style names only. The test
        // fails with an exception if no ancestor has the style.
        com.vaadin.ui.Component box = tree;
        while (!java.util.Arrays.asList(box.getStyleName().split(" ")).contains("discussion-tree-scroll-box")) {
            box = box.getParent();
        }
        // A page length of 0 means the tree shows all its rows. The box scrolls and has a positive
        // height set in pixels.
        assertTrue(tree.getPageLength() == 0 && box.getStyleName().contains("v-scrollable") && box.getHeight() > 0
                && box.getHeightUnits() == com.vaadin.server.Sizeable.Unit.PIXELS);
    }

    /**
     * A task's Links tab: its buttons are the frame's Add, Open and Remove, its columns are captioned, a
     * document chosen through Add (its type, then its lookup) is listed and stored with the task, and Open opens it.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aDocumentLinkedOnTheLinksTabIsListedStoredAndOpened() throws Exception {
        Task task = save(null);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Doc doc = saveDoc();

        TaskEditor editor = open(task);
        select(editor, "cardRelationsTab");
        Table<CardRelation> table = (Table<CardRelation>) ((Frame) editor.getComponentNN("cardRelationsFrame"))
                .getComponentNN("cardRelationsTable");
        com.vaadin.v7.ui.Table vTable = table.unwrap(com.vaadin.v7.ui.Table.class);
        // The headers are read in the visible columns' order, so both the captions and their order
        // are checked.
        assertEquals(List.of("Type", "Card", "Created", "Process", "State"),
                Arrays.stream(vTable.getVisibleColumns()).map(vTable::getColumnHeader).toList());
        List<Action> buttons = table.getButtonsPanel().getComponents().stream().map(b -> ((Button) b).getAction()).toList();
        // The panel's buttons, taken through their actions, must be exactly the table's add, edit
        // and remove actions, in that order.
        assertEquals(List.of(table.getAction("add"), table.getAction("edit"), table.getAction("remove")), buttons);

        WebScreens windowManager = App.getInstance().getWindowManager();
        AppUI.getCurrent().setTheme(App.THEME); // the browser's page has it
        // The first button is Add, which opens a dialog to choose the linked card's type.
        buttons.get(0).actionPerform(null);
        // the type dialog's Document, then the documents' lookup
        lastWindow(windowManager).getComponents().stream().filter(c -> c instanceof LinkButton).map(c -> (LinkButton) c)
                .filter(b -> "Document".equals(b.getCaption())).findFirst().orElseThrow().getAction().actionPerform(null);
        // After Document is chosen, the newest window is the documents' lookup.
        AbstractLookup lookup = (AbstractLookup) lastWindow(windowManager);
        Table<?> cards = (Table<?>) lookup.getComponentNN("cardsTable");
        ((Table) cards).setSelected(cards.getDatasource().getItem(doc.getId()));
        // select hands the chosen document back to the Links frame, which adds a relation for it.
        lookup.select();
        CollectionDatasource<CardRelation, ?> relations = table.getDatasource();
        // The relation is listed before the task is saved.
        assertEquals(doc, relations.getItems().iterator().next().getRelatedCard());

        ((ActionsFrame) editor.getComponent("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);
        // The query matches both cards, so exactly one stored relation means the Save stored this
        // link once.
        LoadContext<CardRelation> stored = LoadContext.create(CardRelation.class).setView("_local");
        stored.setQueryString("select r from wf$CardRelation r where r.card.id = :task and r.relatedCard.id = :doc")
                .setParameter("task", task.getId()).setParameter("doc", doc.getId());
        assertEquals(1, dataManager.loadList(stored).size());

        table.setSelected(relations.getItems().iterator().next());
        // The second button is Open, acting on the selected relation's document.
        buttons.get(1).actionPerform(null);
        assertEquals(doc, ((Window.Editor) lastWindow(windowManager)).getItem());
    }

    /**
     * A relation stands on both its cards: a document linked to a task from the task's Links tab is listed,
     * the task shown, on the document's Links tab, whose Open opens the task.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aDocumentLinkedToATaskListsTheTaskOnItsLinksTab() throws Exception {
        Task task = save(null);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Doc doc = saveDoc();
        // The relation is committed directly from the task to the document, so the document's tab
        // must show it from the other card's side.
        CardRelation relation = context.getBean(Metadata.NAME, Metadata.class).create(CardRelation.class);
        relation.setCard(task);
        relation.setRelatedCard(doc);
        dataManager.commit(relation);

        WebScreens windowManager = App.getInstance().getWindowManager();
        // login both logs in and returns the window manager the editor opens through.
        Window.Editor editor = login().openEditor(windowConfig().getWindowInfo("df$SimpleDoc.edit"), doc,
                WindowManager.OpenType.NEW_TAB);
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab("cardLinksTab");
        Table<LinkCard> links = (Table<LinkCard>) ((Frame) editor.getComponentNN("cardLinksFrame")).getComponentNN("linkTable");
        // The row whose related card is the task. orElseThrow fails the test if the tab does not
        // list it.
        LinkCard row = ((CollectionDatasource<LinkCard, ?>) links.getDatasource()).getItems().stream()
                .filter(l -> task.equals(l.getRelationCard())).findFirst().orElseThrow();
        // The row shows the task's own description.
        assertEquals(task.getDescription(), row.getDescription());
        links.setSelected(row);
        links.getActionNN("edit").actionPerform(null);
        assertEquals(task, ((Window.Editor) lastWindow(windowManager)).getItem());
    }

    /** A new task, given its name and what {@code fill} sets, saved by admin in its editor as its initiator and executor. */
    private static Task save(Consumer<Task> fill) throws Exception {
        // Each call logs in again, so save can run before or after other editors are open.
        ThesisWebWindowManagerImpl windowManager = login();
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        // fill is optional. With null the task gets only what save itself sets.
        if (fill != null) {
            fill.accept(task);
        }
        TaskEditor editor = (TaskEditor) windowManager.openEditor(windowConfig().getWindowInfo("tm$Task.edit"), task,
                WindowManager.OpenType.NEW_TAB);
        // The name is set after the editor opens, and it includes the task's id so each saved
        // task's name differs.
        task.setTaskName("Tabs " + task.getId());
        User admin = App.getInstance().getConnection().getSession().getUser();
        // the executor's row a dependent task starts with, else a new one
        CardRole executor = task.getRoles().stream().filter(r -> "20-Executor".equals(r.getCode())).findFirst()
                .orElseGet(() -> ((TsCardRolesFrame) editor.getComponent("cardRolesFrame"))
                        .addProcActor(task.getProc(), "20-Executor", admin, false, false));
        // Whether the executor's row was found or added, it gets admin as its user.
        executor.setUser(admin);
        ((ActionsFrame) editor.getComponent("actionsFrame")).getButtonAction("SAVE_ACTION").actionPerform(null);
        // The task is loaded back with the edit view, so callers get the stored task rather than
        // the editor's in-memory one.
        return context.getBean(DataManager.NAME, DataManager.class)
                .load(new LoadContext<>(Task.class).setId(task.getId()).setView("edit"));
    }

    /** A new simple document of the default kind, given its subject, stored. */
    private static Doc saveDoc() {
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The kind is found through its document type's name, df$SimpleDoc. load returns that
        // single kind for createDocument.
        LoadContext<DocKind> kind = LoadContext.create(DocKind.class).setView("_local");
        kind.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'");
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class).createDocument(dataManager.load(kind), null, false);
        // The id in the subject keeps each document's subject distinct.
        doc.setTheme("Linked " + doc.getId());
        return dataManager.commit(doc);
    }

    /**
     * Each call logs in again and opens the task in a new tab, so editors opened earlier stay
     * open.
     */
    private static TaskEditor open(Task task) throws Exception {
        return (TaskEditor) login().openEditor(windowConfig().getWindowInfo("tm$Task.edit"), task,
                WindowManager.OpenType.NEW_TAB);
    }

    private static void select(TaskEditor editor, String tab) {
        ((TabSheet) editor.getComponentNN("tabsheet")).setSelectedTab(tab);
    }

    /**
     * The open windows are copied into a list so the newest, the last one, can be taken by index.
     */
    private static Window lastWindow(WebScreens windowManager) {
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        return windows.get(windows.size() - 1);
    }

    private static ThesisWebWindowManagerImpl login() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // After loginAdmin, a top-level window is made for the current Vaadin UI before any screen
        // opens.
        AppUI ui = (AppUI) UI.getCurrent();
        ui.getApp().createTopLevelWindow(ui);
        return windowManager;
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
