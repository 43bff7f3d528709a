/*
 * Loads ImportDataAttr rows for an import data type and reshapes them to fit the current template.
 * Rows whose cell name is not a template column are dropped. Unsaved rows from the inMemoryArrt
 * list replace or join the loaded ones. Every template column still without a row gets a fresh
 * one. Listeners are detached from the loaded rows and attached again to the final set.
 */
package com.telsaria.thesis.web.ui.importerdoc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.ImportDataAttr;
import com.telsaria.thesis.core.entity.ImportDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.OrderedMapIterator;

public class ImportDataAttrDataSource extends CollectionDatasourceImpl<ImportDataAttr, UUID> {

    protected ImportDataType importDataType;
    protected Map<Integer, String> templateFieldsName;
    protected List<Entity> inMemoryArrt = new ArrayList<>();

    @Override
    protected void loadData(Map<String, Object> params) {
        super.loadData(params);

        templateFieldsName = (Map<Integer, String>) params.get("templateFieldsName");
        importDataType = (ImportDataType) params.get("importDataType");
        inMemoryArrt = (List) params.get("inMemoryArrt");

        // Detaching here and reattaching at the end means rows that are dropped, swapped for
        // in-memory copies or newly created all end with listeners matching the final data.
        detachListener(data.values());
        List<ImportDataAttr> toRemove = new ArrayList<>();
        for (Object entity : data.values()) {
            ImportDataAttr importDataAttr = (ImportDataAttr) entity;
            // Without templateFieldsName the loaded data is kept as is, just as
            // createMissingAttribute tolerates null.
            if (templateFieldsName != null && !containsInTemplate(importDataAttr.getCellName())) {
                toRemove.add(importDataAttr);
            }
        }

        for (ImportDataAttr importDataAttr : toRemove) {
            data.remove(importDataAttr.getId());
        }

        addFromMemory();
        createMissingAttribute(templateFieldsName);
        for (Object entity : data.values()) {
            attachListener((ImportDataAttr) entity);
        }
    }

    /**
     * A loaded row equal to an in-memory row is replaced by the in-memory instance and removed
     * from inMemoryArrt, so the later loop adds only rows not loaded from storage. The list passed
     * in params shrinks as a result, and the copy is what the equality checks run against while it
     * changes.
     */
    private void addFromMemory() {
        if (inMemoryArrt != null) {
            List<Entity> inMemoryArrtTemp = new ArrayList<>(inMemoryArrt);
            for (Object entity : data.values()) {
                ImportDataAttr importDataAttr = (ImportDataAttr) entity;
                if (inMemoryArrtTemp.contains(importDataAttr)) {
                    replaceFromMemoryData(importDataAttr, inMemoryArrtTemp);
                    inMemoryArrt.remove(importDataAttr);
                }
            }
            for (Entity e : inMemoryArrt) {
                ImportDataAttr attr = (ImportDataAttr) e;
                data.put(attr.getId(), attr);
            }
        }
    }

    protected void replaceFromMemoryData(Entity oldValue, List<Entity> inMemoryArrtTemp) {
        for (Entity entity : inMemoryArrtTemp) {
            if (entity.equals(oldValue)) {
                data.remove(oldValue);
                data.put((UUID) entity.getId(), (ImportDataAttr) entity);
            }
        }

    }

    /**
     * Linear scan over the template's column names; expects a non-null cellName.
     */
    protected boolean containsInTemplate(String cellName) {
        for (String entry : templateFieldsName.values()) {

            if (cellName.equals(entry)) {
                return true;
            }

        }
        return false;
    }

    /**
     * With template {0: A, 1: B} and one row for A, only a row for B is created, with its property
     * left null. A repeated column name yields a single row, since each new row is put into data
     * before the next check.
     */
    protected void createMissingAttribute(Map<Integer, String> templateFieldsName) {
        if (templateFieldsName == null) {
            return;
        }
        for (Map.Entry<Integer, String> entry : templateFieldsName.entrySet()) {
            if (!isAttrByCellName(entry.getValue())) {
                ImportDataAttr newAttr = AppBeans.get(Metadata.class).create(ImportDataAttr.class);
                newAttr.setCellName(entry.getValue());
                newAttr.setPropertyName(null);
                newAttr.setImportDataType(importDataType);
                data.put(newAttr.getId(), newAttr);
            }
        }
    }

    /**
     * Walks every key of data and compares cell names; a row with a null cell name never matches.
     */
    protected boolean isAttrByCellName(String cellName) {

        final OrderedMapIterator iterator = data.mapIterator();
        while (iterator.hasNext()) {
            ImportDataAttr attr = data.get(iterator.next());
            if (cellName.equals(attr.getCellName())) {
                return true;
            }
        }
        return false;
    }
}
