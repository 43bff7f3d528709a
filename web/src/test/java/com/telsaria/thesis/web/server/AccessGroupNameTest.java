/*
 * Checks that a group name typed in the Translations table is stored with the group. A new TsGroup
 * with a unique name is opened in the group editor, and locName's multiLanguageEdit action opens
 * the translations window. Every row's caption cell is filled through the Vaadin table's own field
 * factory. The translations window is committed and closed before the group editor, and the group
 * is then reloaded by id with the _local view to read its English caption.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An access group's name (locName, which the AD sync reads) typed in the editor's Translations table is kept. */
class AccessGroupNameTest extends WebScreensTestSupport {

    @Test
    void theNameTypedInTheTranslationsTableIsStored() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        TsGroup group = context.getBean(Metadata.NAME, Metadata.class).create(TsGroup.class);
        // The first 8 characters of a random UUID make the name unique across runs.
        group.setName("ad" + UUID.randomUUID().toString().substring(0, 8));
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("sec$Group.edit"), group,
                WindowManager.OpenType.NEW_TAB);
        PickerField<?> locName = editor.getComponentNN("locName");
        locName.getActionNN("multiLanguageEdit").actionPerform(locName);
        Window.Editor translations = null;
        // The translations window is found among all open windows by its id; if there were
        // several, the last one would be used.
        for (Window w : windowManager.getOpenWindows()) {
            if ("thesis$MultiLanguage.frame".equals(w.getId())) {
                translations = (Window.Editor) w;
            }
        }
        assertNotNull(translations);
        Table<?> table = translations.getComponentNN("multiLanguageTable");
        // The Vaadin table is unwrapped to reach its field factory and container.
        com.vaadin.v7.ui.Table cells = table.unwrap(com.vaadin.v7.ui.Table.class);
        assertTrue(cells.isEditable());
        // If the table had no rows, nothing would be typed and the final assertion would fail.
        for (Object itemId : cells.getItemIds()) {
            // the cell's field as the browser gets it (none where the table or its column is not editable)
            com.vaadin.v7.ui.Field<?> cell = cells.getTableFieldFactory()
                    .createField(cells.getContainerDataSource(), itemId, "caption", cells);
            assertNotNull(cell);
            ((com.vaadin.v7.ui.TextField) cell).setValue("AD Staff");
        }
        // The inner window is committed and closed first, then the group editor.
        translations.commitAndClose();
        editor.commitAndClose();

        LoadContext<TsGroup> stored = new LoadContext<>(TsGroup.class).setView("_local").setId(group.getId());
        TsGroup reloaded = context.getBean(DataManager.NAME, DataManager.class).load(stored);
        assertEquals("AD Staff", reloaded.getLocName().getLocalizedCaption("en"));
    }
}
