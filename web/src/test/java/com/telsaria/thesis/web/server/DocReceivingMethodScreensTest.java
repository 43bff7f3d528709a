/*
 * Each step drives the screens through the window manager after an administrator login, and the
 * outcome is checked twice: through the browser's Edit action and through a reloaded datasource.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.DocReceivingMethod;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The receiving methods' reference book (Office > Receiving methods): its Create opens the editor, which commits a method the list shows, selected for Edit. */
class DocReceivingMethodScreensTest extends WebScreensTestSupport {

    @Test
    void aMethodCreatedFromTheListIsCommittedAndListed() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("df$DocReceivingMethod.browse"), WindowManager.OpenType.NEW_TAB);
        Table<?> table = (Table<?>) browser.getComponentNN("methodsTable");
        table.getAction("create").actionPerform(null);

        // The Create action does not return the editor, so it is found among the open windows by
        // its screen id, and orElseThrow fails the test with an AssertionError if it never opened.
        Window.Editor editor = (Window.Editor) windowManager.getOpenWindows().stream()
                .filter(w -> "df$DocReceivingMethod.edit".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
        // A random eight-character suffix keeps the name unique, so the match at the end can only
        // find the record this run created.
        String name = "By courier " + UUID.randomUUID().toString().substring(0, 8);
        ((TextField) editor.getComponentNN("name")).setValue(name);
        editor.commitAndClose();
        assertTrue(table.getAction("edit").isEnabled(), "the new method is selected, its Edit enabled");

        CollectionDatasource<DocReceivingMethod, UUID> methodsDs = browser.getDsContext().get("methodsDs");
        // Refreshing reloads the list from the store, so finding the name shows the method was
        // really committed and is not only held in the browser's memory.
        methodsDs.refresh();
        assertTrue(methodsDs.getItems().stream().anyMatch(m -> name.equals(m.getName())));
    }
}
