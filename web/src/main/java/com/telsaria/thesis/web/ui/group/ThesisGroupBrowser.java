/*
 * Adjusts the inherited security group browser. Once the screen is ready, the remove action on the
 * users table is hidden. When the constraints tab is built, its localization edit action is
 * hidden, and its operation type and script columns can be dropped through an application
 * property. Group import reads the uploaded file and deletes the temporary upload. It then imports
 * JSON or ZIP content, reports how many groups arrived and refreshes the groups datasource.
 */
package com.telsaria.thesis.web.ui.group;

import com.google.common.io.Files;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.app.security.group.browse.GroupBrowser;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.security.entity.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes group browser design
 */
public class ThesisGroupBrowser extends GroupBrowser {

    private final Logger log = LoggerFactory.getLogger(ThesisGroupBrowser.class);

    @Override
    public void ready() {
        super.ready();

        // This runs after super.ready() so the users table and its actions already exist when the
        // remove action is hidden.
        hideUserRemoveAction();
    }

    protected void hideUserRemoveAction() {
        hideAction(usersTable, "remove");
    }

    @Override
    protected void initConstraintsTab() {
        super.initConstraintsTab();

        // Both tweaks run after the base method has created the constraints table, which
        // getComponentNN requires.
        hideConstraintLocalizationEditAction();
        removeConstraintOperationTypeColumn();
    }

    protected void hideConstraintLocalizationEditAction() {
        Table constraintsTable = (Table) getComponentNN("constraintsTable");

        hideAction(constraintsTable, "localizationEdit");
    }

    /**
     * A missing action is skipped silently, so a table without the given action id stays
     * unchanged.
     */
    protected void hideAction(Table table, String actionId) {
        Action action = table.getAction(actionId);
        if (action != null) {
            action.setVisible(false);
        }
    }

    protected void removeConstraintOperationTypeColumn() {
        // The columns are removed only when the property is exactly the string "true". Absent or
        // any other value keeps them.
        if (!"true".equals(AppContext.getProperty("thesis.hideConstraintOperationAndCheckTypes"))) {
            return;
        }

        Table constraintsTable = (Table) getComponentNN("constraintsTable");

        removeColumn(constraintsTable, "operationType");
        removeColumn(constraintsTable, "groovyScript");
    }

    protected void removeColumn(Table table, String columnId) {
        Table.Column column = table.getColumn(columnId);
        if (column != null) {
            table.removeColumn(column);
        }
    }

    /**
     * A read failure is rethrown unchecked before the temporary upload is touched.
     */
    protected void importGroups(File file) {
        byte[] fileBytes;
        try (InputStream is = new FileInputStream(file)) {
            fileBytes = IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new RuntimeException("Unable to import file", e);
        }

        // Failing to delete the temporary upload is only logged, so the import still goes ahead.
        try {
            fileUploadingAPI.deleteFile(importUpload.getFileId());
        } catch (FileStorageException e) {
            log.warn("Unable to delete temp file", e);
        }

        try {
            Collection<Entity> importedEntities;
            // The format follows the uploaded file name. Only an exact lowercase "json" extension
            // is parsed as UTF-8 JSON, and anything else is treated as a ZIP archive.
            if ("json".equals(Files.getFileExtension(importUpload.getFileName()))) {
                String json = new String(fileBytes, StandardCharsets.UTF_8);
                importedEntities = entityImportExportService.importEntitiesFromJSON(json, createGroupsImportView());
            } else {
                importedEntities = entityImportExportService.importEntitiesFromZIP(fileBytes, createGroupsImportView());
            }

            // Only Group instances are counted, so other entities brought in by the import view
            // are not included in the number reported.
            long groupsCount =
                    importedEntities.stream()
                            .filter(e -> e instanceof Group)
                            .count();

            showNotification(formatMessage("importMsg", groupsCount), Frame.NotificationType.HUMANIZED);
            groupsDs.refresh();

        } catch (Exception e) {
            showNotification(formatMessage("importError", e.getMessage()), Frame.NotificationType.ERROR);
            log.error("Groups import failed", e);
        }
    }
}
