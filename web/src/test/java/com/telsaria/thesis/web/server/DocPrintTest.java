/*
 * Prints documents and tasks from their editors after an administrator login and reads back what
 * each print produced. The first test builds a report with the report wizard on the reports
 * browser, then runs it from the print button of a committed simple document. The third test
 * commits a task and runs its printTask action. Both read the produced DOCX through
 * ReportScreensTest: openedResources lists the stream resources handed to the UI, and documentXml
 * returns a resource's document text, which is searched for the entity's values. The second test
 * checks by caption that the task and office-file reports stay off a document's print list.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.web.AppUI;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A document's card printed from its editor: a report of simple documents made with the report wizard is
 * listed in the print button of the simple-document editor (df$SimpleDoc.edit), and its action hands the browser
 * the DOCX of the edited document; a task's Print offers the task card report the core's first start imports from its
 * reports dir; a document's Print lists none of the task's or office files' reports.
 */
class DocPrintTest extends WebScreensTestSupport {

    @Test
    void aWizardReportOfTheDocumentIsPrintedFromTheEditorsPrintButton() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Table reportsTable = (Table) windowManager.openWindow(windowConfig.getWindowInfo("report$Report.browse"),
                WindowManager.OpenType.NEW_TAB).getComponentNN("reportsTable");
        reportsTable.getActionNN("wizard").actionPerform(null);
        // The wizard is the last window opened by the wizard action.
        Window wizard = ReportScreensTest.lastOpened(windowManager);
        String name = "Document card " + UUID.randomUUID();
        ((TextField) wizard.getComponentNN("reportName")).setValue(name);
        ((LookupField) wizard.getComponentNN("entity")).setValue(
                context.getBean(Metadata.NAME, Metadata.class).getClassNN(SimpleDoc.class));
        // The region is added on the wizard's second step, and a further step forward leads to the
        // save button.
        wizard.getActionNN("fwd").actionPerform(null);
        ((Table) wizard.getComponentNN("regionsTable")).getActionNN("addRegion").actionPerform(null);
        wizard.getActionNN("fwd").actionPerform(null);
        ((Button) wizard.getComponentNN("save")).getAction().actionPerform(null);

        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        // Without a name condition, the query selects a simple-document kind as the one entity to
        // create from.
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'");
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class)
                .createDocument(dataManager.load(ctx), null, false);
        doc.setTheme("Printed " + UUID.randomUUID());
        // The document is committed so the editor can be opened on it reloaded by id.
        dataManager.commit(doc);
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$SimpleDoc.edit"),
                dataManager.load(LoadContext.create(SimpleDoc.class).setId(doc.getId()).setView("_local")),
                WindowManager.OpenType.THIS_TAB);

        PopupButton printButton = (PopupButton) editor.getComponentNN("printButton");
        assertTrue(printButton.isVisible());
        // The report's action is found by its caption, which is the name given in the wizard.
        Action print = printButton.getActions().stream().filter(a -> name.equals(a.getCaption())).findFirst().orElse(null);
        assertNotNull(print);
        print.actionPerform(printButton);

        // The first resource opened in the UI is the printed DOCX, whose text must contain the
        // theme.
        String document = ReportScreensTest.documentXml(ReportScreensTest.openedResources(UI.getCurrent()).get(0));
        assertTrue(document.contains(doc.getTheme()), document);
    }

    @Test
    void aNewDocumentsPrintListsNoReportOfTheTasksOrOfficeFilesScreens() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'");
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class)
                .createDocument(context.getBean(DataManager.NAME, DataManager.class).load(ctx), null, false);
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$SimpleDoc.edit"), doc, WindowManager.OpenType.THIS_TAB);

        // Captions of the reports that belong to the task and office-file screens.
        List<String> shipped = List.of("Task card", "Task execution list", "Task group", "Office file cover",
                "Office file document list", "Office file witness page", "Office file deputy card");
        assertTrue(((PopupButton) editor.getComponentNN("printButton")).getActions().stream()
                .noneMatch(a -> shipped.contains(a.getCaption())));
        // ThesisPrintManager still lists a task report for the task editor's screen id, so its
        // absence above comes from the screen, not from a missing report.
        assertTrue(context.getBean(ThesisPrintManager.class).loadReports("tm$Task.edit").stream()
                .anyMatch(r -> "Task execution list".equals(r.getName())));
    }

    @Test
    void theTaskCardReportOfTheFirstStartIsPrintedFromATasksEditor() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        ((AppUI) UI.getCurrent()).getApp().createTopLevelWindow((AppUI) UI.getCurrent());
        Task task = context.getBean(Metadata.NAME, Metadata.class).create(Task.class);
        task.setTaskName("Audit " + task.getId());
        task.setFullDescr("Check the books");
        Window.Editor editor = windowManager.openEditor(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("tm$Task.edit"), task, WindowManager.OpenType.THIS_TAB);
        // The task is committed before printing so the report can read it.
        assertTrue(editor.commit());

        PopupButton printButton = (PopupButton) editor.getComponentNN("print");
        // The task card is found by the action id printTask, and its caption shows which report it
        // runs.
        Action print = printButton.getActions().stream().filter(a -> "printTask".equals(a.getId())).findFirst().orElseThrow();
        assertEquals("Task card", print.getCaption());
        print.actionPerform(printButton);

        List<StreamResource> opened = ReportScreensTest.openedResources(UI.getCurrent());
        // The last opened resource is this print's output, since earlier resources may already be
        // in the list.
        String document = ReportScreensTest.documentXml(opened.get(opened.size() - 1));
        assertTrue(document.contains(task.getTaskName()) && document.contains("Check the books"), document);
    }
}
