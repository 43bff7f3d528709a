/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.security.group.browse;

import com.telsaria.cuba.core.app.importexport.EntityImportExportService;
import com.telsaria.cuba.core.app.importexport.EntityImportView;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The browser of access groups (groupsDs tree) with the users of the selected group (usersTable), its
 * constraints (constraintsTable, set up by initConstraintsTab) and the import of groups from an uploaded
 * JSON/ZIP file (importUpload).
 */
public class GroupBrowser extends AbstractWindow {

    @Inject
    protected HierarchicalDatasource<Group, UUID> groupsDs;

    @Inject
    protected Table<User> usersTable;

    @Inject
    protected FileUploadField importUpload;

    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    @Inject
    protected EntityImportExportService entityImportExportService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (importUpload != null) {
            importUpload.addFileUploadSucceedListener(e -> {
                File file = fileUploadingAPI.getFile(importUpload.getFileId());
                importGroups(file);
            });
        }
        // a new group is made under the selected one
        setInitialValue("groupsTable", "parent");
        if (getComponent("constraintsTable") != null) {
            initConstraintsTab();
        }
    }

    /** Sets up the constraints tab: a new constraint belongs to the selected group. */
    protected void initConstraintsTab() {
        setInitialValue("constraintsTable", "group");
    }

    /** The table's create action gives its new instance the selected group under that property. */
    protected void setInitialValue(String tableId, String property) {
        Table<?> table = (Table<?>) getComponent(tableId);
        com.telsaria.cuba.gui.components.Action action = table == null ? null : table.getAction("create");
        if (action instanceof com.telsaria.cuba.gui.components.actions.CreateAction) {
            com.telsaria.cuba.gui.components.actions.CreateAction create =
                    (com.telsaria.cuba.gui.components.actions.CreateAction) action;
            create.setBeforeActionPerformedHandler(() -> {
                create.setInitialValues(groupsDs.getItem() == null ? null
                        : java.util.Collections.singletonMap(property, groupsDs.getItem()));
                return true;
            });
        }
    }

    /** Imports the groups of an uploaded file. */
    protected void importGroups(File file) {
    }

    /** Groups with their local properties and their parent. */
    protected EntityImportView createGroupsImportView() {
        return new EntityImportView(Group.class)
                .addLocalProperties()
                .addProperty("parent");
    }
}
