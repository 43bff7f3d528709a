package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.dockind.DocKindBrowser;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The document kinds' reference book (df$DocKind.browse, df$DocKind.edit): the editor commits a new kind of a document
 * type and the browser lists it; a second kind of the same name and type is refused with the editor's message.
 */
class DocKindScreensTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAKindAndTheBrowserListsIt() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        String name = "Kind " + UUID.randomUUID();
        DocKind kind = createKind(windowManager, name);
        assertFalse(windowManager.getOpenWindows().stream().anyMatch(w -> w instanceof Window.Editor),
                "the editor closed after its commit");

        Window browser = windowManager.openWindow(windowConfig().getWindowInfo("df$DocKind.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(DocKindBrowser.class, browser);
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

        Window.Editor editor = openNewKind(windowManager, name);
        ((Window.Editor) editor).commitAndClose();

        assertTrue(windowManager.getOpenWindows().contains(editor), "the editor stays open");
        assertEquals("A document kind of this type with this name already exists",
                windowManager.getNotifications().get(windowManager.getNotifications().size() - 1));
    }

    private DocKind createKind(ThesisWebWindowManagerImpl windowManager, String name) {
        Window.Editor editor = openNewKind(windowManager, name);
        editor.commitAndClose();
        return (DocKind) editor.getItem();
    }

    /** A new kind of the simple document's type in its editor, its name typed in. */
    @SuppressWarnings("unchecked")
    private Window.Editor openNewKind(ThesisWebWindowManagerImpl windowManager, String name) {
        DocKind kind = context.getBean(Metadata.NAME, Metadata.class).create(DocKind.class);
        Window.Editor editor = windowManager.openEditor(windowConfig().getWindowInfo("df$DocKind.edit"), kind,
                WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("name")).setValue(name);
        CollectionDatasource<CardType, UUID> docTypesDs = editor.getDsContext().get("docTypesDs");
        CardType simpleDoc = docTypesDs.getItems().stream()
                .filter(t -> "df$SimpleDoc".equals(t.getName())).findFirst().orElseThrow();
        ((LookupField<CardType>) editor.getComponentNN("docTypeLookup")).setValue(simpleDoc);
        return editor;
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
