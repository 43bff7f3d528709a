/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DynamicAttributesEntity;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The runtime-properties datasource: a refresh (and each new item of the main datasource) wraps the main datasource's
 * item in a {@link DynamicAttributesEntity}; the values are written on the main item and committed with it.
 */
public class RuntimePropsDatasourceImpl extends DatasourceImpl<DynamicAttributesEntity>
        implements RuntimePropsDatasource<DynamicAttributesEntity> {

    protected Datasource mainDs;

    @SuppressWarnings("unchecked")
    public RuntimePropsDatasourceImpl(Datasource mainDs) {
        this.mainDs = mainDs;
        // the item follows the main datasource's item
        if (mainDs != null) {
            mainDs.addItemChangeListener(e -> refresh());
        }
    }

    @Override
    public Datasource getMainDs() {
        return mainDs;
    }

    @Override
    public void refresh() {
        Object mainItem = mainDs == null ? null : mainDs.getItem();
        DynamicAttributesEntity prev = item;
        detachListener(item);
        item = mainItem instanceof BaseGenericIdEntity ? new DynamicAttributesEntity((BaseGenericIdEntity<?>) mainItem) : null;
        attachListener(item);
        if (state != State.VALID) {
            valid();
        }
        fireItemChanged(prev);
    }

    /** The item's properties are the main item's dynamic attributes: its meta-class is the main datasource's. */
    @Override
    public MetaClass getMetaClass() {
        return mainDs == null ? null : mainDs.getMetaClass();
    }

    /** Nothing of its own is stored: its item only shows the main item. */
    @Override
    public Collection<DynamicAttributesEntity> getItemsToCreate() {
        return Collections.emptyList();
    }

    @Override
    public Collection<DynamicAttributesEntity> getItemsToUpdate() {
        return Collections.emptyList();
    }

    /** Once stored, the item shows the main datasource's item as stored. */
    @Override
    public void committed(Set<Entity> entities) {
        clearCommitLists();
        modified = false;
        refresh();
    }

    @Override
    public void commit() {
        // the values are the main item's dynamic attributes: they are committed with it
        modified = false;
    }
}
