package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.organization.OrganizationBrowser;
import com.telsaria.thesis.web.ui.organization.OrganizationEditor;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The organizations' reference book (issue 20) as the window manager opens it: the editor (df$Organization.edit)
 * commits a new organization to the core's database and the browser (df$Organization.browse) lists it.
 */
class OrganizationScreensTest extends WebScreensTestSupport {

    @Test
    void theEditorCommitsAndTheBrowserListsTheNewOrganization() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Organization organization = context.getBean(Metadata.NAME, Metadata.class).create(Organization.class);

        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                organization, WindowManager.OpenType.THIS_TAB);
        assertInstanceOf(OrganizationEditor.class, editor);

        String name = "Organization " + UUID.randomUUID();
        ((TextField) editor.getComponentNN("name")).setValue(name);
        ((TextField) editor.getComponentNN("inn")).setValue("7701234567");
        assertTrue(editor.commit());

        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("df$Organization.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(OrganizationBrowser.class, browser);
        CollectionDatasource<Organization, UUID> organizationsDs = browser.getDsContext().get("organizationsDs");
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
        dataManager.commit(organization);

        // opened as the browser's edit action opens it: the row loaded with the list's view
        Organization stored = dataManager.load(LoadContext.create(Organization.class).setId(organization.getId()).setView("_local"));
        Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$Organization.edit"),
                stored, WindowManager.OpenType.THIS_TAB);
        ((TextField) editor.getComponentNN("kpp")).setValue("770101001");
        assertTrue(editor.commit());
        assertEquals("770101001", dataManager.reload(organization, "_local").getKpp());
    }
}
