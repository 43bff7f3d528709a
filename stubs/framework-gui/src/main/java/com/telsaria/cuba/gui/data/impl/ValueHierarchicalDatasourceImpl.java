/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.KeyValueEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A datasource of value rows ({@link KeyValueEntity}): each row of its query gives one entity whose
 * values are named by {@link #addProperty}.
 */
public class ValueHierarchicalDatasourceImpl extends HierarchicalDatasourceImpl<KeyValueEntity, Object> {

    protected final List<String> properties = new ArrayList<>();
    protected String idName;

    public ValueHierarchicalDatasourceImpl addProperty(String name) {
        properties.add(name);
        return this;
    }

    public void setIdName(String name) {
        this.idName = name;
    }

    public List<String> getPropertyNames() {
        return properties;
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        if (query == null || dataSupplier == null || metaClass == null) {
            return;
        }
        super.loadData(params);
    }
}
