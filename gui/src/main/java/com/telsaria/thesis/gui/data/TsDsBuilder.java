/*
 * Builder that replaces each datasource kind DsBuilder can create with its Ts subclass, so
 * datasources built through it get their entity comparators from DatasourceUtils. Each of the nine
 * factory methods returns a new instance on every call. The collection, group and hierarchical
 * property variants build their comparators with an extra false argument. The three value variants
 * do the same for KeyValueEntity rows.
 */
package com.telsaria.thesis.gui.data;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.data.impl.ValueCollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.ValueGroupDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.ValueHierarchicalDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsCollectionDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsCollectionPropertyDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsGroupDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsGroupPropertyDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsHierarchicalDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsHierarchicalPropertyDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsValueCollectionDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsValueGroupDatasourceImpl;
import com.telsaria.thesis.gui.data.impl.TsValueHierarchicalDatasourceImpl;

import javax.annotation.Nullable;

public class TsDsBuilder extends DsBuilder {
    /**
     * Builds without a datasource context.
     */
    public TsDsBuilder() {
    }

    /**
     * The context may be null, as the annotation permits.
     */
    public TsDsBuilder(@Nullable DsContext dsContext) {
        super(dsContext);
    }

    @Override
    protected CollectionDatasource createCollectionDatasource() {
        // The returned datasource sorts by the first sort criterion only.
        return new TsCollectionDatasourceImpl();
    }

    @Override
    protected GroupDatasource createGroupDatasource() {
        return new TsGroupDatasourceImpl();
    }

    @Override
    protected CollectionDatasource createCollectionPropertyDatasource() {
        // Chosen for datasources backed by an entity property rather than a loaded query.
        return new TsCollectionPropertyDatasourceImpl();
    }

    @Override
    protected GroupDatasource createGroupPropertyDatasource() {
        return new TsGroupPropertyDatasourceImpl();
    }

    @Override
    protected HierarchicalDatasource createHierarchicalDatasource() {
        return new TsHierarchicalDatasourceImpl();
    }

    @Override
    protected HierarchicalDatasource createHierarchicalPropertyDatasource() {
        return new TsHierarchicalPropertyDatasourceImpl();
    }

    @Override
    protected ValueCollectionDatasourceImpl createValueCollectionDatasource() {
        // Value datasources hold KeyValueEntity rows, and their Ts subclasses sort those rows with
        // a DatasourceUtils comparator.
        return new TsValueCollectionDatasourceImpl();
    }

    @Override
    protected ValueGroupDatasourceImpl createValueGroupDatasource() {
        return new TsValueGroupDatasourceImpl();
    }

    @Override
    protected ValueHierarchicalDatasourceImpl createValueHierarchicalDatasource() {
        return new TsValueHierarchicalDatasourceImpl();
    }
}
