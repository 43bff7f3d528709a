/*
 * Lists import data types in a table with refresh, edit, create and remove actions, where edit and
 * create open dialogs. To import, the selected type's pattern file is read through the file
 * storage service into an ImportUtils helper. The upload dialog is then opened with that helper
 * and the type. The selection drives the import button: the datasource's item-change listener
 * enables it for a single selected row.
 */
package com.telsaria.thesis.web.ui.importerdoc;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.ImportDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Lookup screen for import data types. The import button is enabled only when exactly one row is
 * selected.
 */
public class ImportDataTypeBrowse extends AbstractLookup{

    @Inject
    Table table;
    @Inject
    Button importButton;
    @Inject
    Button remove;
    @Inject
    CollectionDatasource importDataTypeDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        table.addAction(new RefreshAction(table));
        table.addAction(new EditAction(table, WindowManager.OpenType.DIALOG));
        table.addAction(new CreateAction(table, WindowManager.OpenType.DIALOG));
        table.addAction(new RemoveAction(table));
        // Both buttons start disabled, and only the import button is re-enabled by the listener
        // below.
        remove.setEnabled(false);
        importButton.setEnabled(false);

        // Driven by item change, since the single-selection rule decides whether import is
        // possible.
        importDataTypeDs.addItemChangeListener(e -> importButton.setEnabled(table.getSelected().size() == 1));
    }

    public void importDoc() {
        // If zero rows or several rows are selected, the method does nothing and no dialog opens.
        if (table.getSelected().size() == 1) {
            importButton.setEnabled(true);

            // Exactly one row is selected at this point, so the iterator's first element is the
            // type to import.
            ImportDataType importDataType = (ImportDataType) table.getSelected().iterator().next();
            ImportUtils importUtils = getImporterHelper(importDataType);

            Map<String, Object> params = new HashMap<>();
            params.put("importUtils", importUtils);
            params.put("importDataType", importDataType);

            // The dialog gets the already initialized helper under "importUtils" and the chosen
            // type under "importDataType".
            openWindow("uploadDocsXls", WindowManager.OpenType.DIALOG, params);
        }
    }

    /**
     * Reads the pattern file into ImportUtils. If loading fails an unchecked exception is thrown;
     * an uninitialized helper is returned when the type has no pattern file.
     */
    protected ImportUtils getImporterHelper (ImportDataType importDataType) {
        ImportUtils importUtils = new ImportUtils();
        if (importDataType.getPatternFile() != null) {
            FileStorageService fss = AppBeans.get("cuba_FileStorageService");
            try {
                byte[] source = fss.loadFile(importDataType.getPatternFile());
                ByteArrayInputStream stream = new ByteArrayInputStream(source);
                importUtils.init(stream, importDataType);
            } catch (FileStorageException | IOException e) {
                // Wrapping the checked exception means a storage or read failure stops importDoc
                // before the upload dialog opens.
                throw new RuntimeException(e);
            }
        }
        return importUtils;
    }

}
