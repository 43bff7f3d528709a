/*
 * Opens two archive screens as admin and checks what each shows. The archivist's workplace should
 * list the office files in the archive-request state and no others, and its office files table
 * should have no create action. The archived documents' browser should hide its create button.
 * Test data comes from officeFile, which commits a fresh nomenclature entry and an office file in
 * the given state before the screen opens. windowConfig looks up screens by id from the shared
 * context's WindowConfig bean.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.archive.ArchivistWorkplaceFrame;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The archive (archivistWorkplace, df$SimpleDoc.archive): the archivist's workplace opens on the office files requested
 * for the archive only, without the office files' create action; the archived documents' browser offers no creation.
 */
class ArchiveScreensTest extends WebScreensTestSupport {

    @Test
    void theWorkplaceListsTheOfficeFilesRequestedForTheArchive() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        // One file in each state lets the test check both sides of the filter: a screen that
        // listed every file, or none, fails one of the two checks below.
        OfficeFile requested = officeFile(OfficeFileState.IN_ARCHIVE_REQUEST);
        OfficeFile active = officeFile(OfficeFileState.ACTIVE);

        // Both files are committed before the window opens, so they are already stored when the
        // screen loads its office files.
        Window workplace = windowManager.openWindow(windowConfig().getWindowInfo("archivistWorkplace"),
                WindowManager.OpenType.NEW_TAB);

        assertInstanceOf(ArchivistWorkplaceFrame.class, workplace);
        CollectionDatasource<OfficeFile, UUID> officeFilesDs = workplace.getDsContext().get("officeFilesDs");
        assertTrue(officeFilesDs.containsItem(requested.getId()));
        assertFalse(officeFilesDs.containsItem(active.getId()));
        // Goes beyond the two files made here: every listed item must be in the request state. The
        // containsItem check above keeps this from passing on an empty list, where allMatch would
        // be true.
        assertTrue(officeFilesDs.getItems().stream().allMatch(f -> f.getState() == OfficeFileState.IN_ARCHIVE_REQUEST));
        // getAction returns null when the table has no action with that id. The check therefore
        // holds only when create is absent, not when it is merely disabled.
        assertEquals(null, ((Table<?>) workplace.getComponentNN("officeFilesTable")).getAction("create"));
    }

    @Test
    void theArchivedDocumentsCannotBeCreated() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);

        Window browser = windowManager.openWindow(windowConfig().getWindowInfo("df$SimpleDoc.archive"),
                WindowManager.OpenType.NEW_TAB);

        // The button exists, since getComponentNN finds it, and the browser shows no creation by
        // keeping it hidden.
        assertFalse(browser.getComponentNN("createButton").isVisible());
    }

    /** An office file of a new nomenclature entry of this year's, in that state. */
    private static OfficeFile officeFile(OfficeFileState state) {
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        // The nomenclature is committed first, and the instance commit returns is kept, so the
        // office file refers to the stored entry.
        OfficeFileNomenclature nomenclature = metadata.create(OfficeFileNomenclature.class);
        // A random UUID in the name gives each call's entry a distinct name.
        nomenclature.setName("Archive " + UUID.randomUUID());
        nomenclature.setYear(Calendar.getInstance().get(Calendar.YEAR));
        nomenclature = dataManager.commit(nomenclature);
        OfficeFile officeFile = metadata.create(OfficeFile.class);
        officeFile.setNomenclature(nomenclature);
        officeFile.setState(state);
        // The committed instance is returned, and its id is what the workplace's datasource is
        // checked against.
        return dataManager.commit(officeFile);
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}
