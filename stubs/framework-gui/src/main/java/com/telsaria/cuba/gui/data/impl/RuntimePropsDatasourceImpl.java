/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DynamicAttributesEntity;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;

/**
 * The runtime-properties datasource: a refresh wraps the main datasource's item in a {@link DynamicAttributesEntity};
 * the values are written on the main item and committed with it.
 */
public class RuntimePropsDatasourceImpl extends DatasourceImpl<DynamicAttributesEntity>
        implements RuntimePropsDatasource<DynamicAttributesEntity> {

    protected Datasource mainDs;

    public RuntimePropsDatasourceImpl(Datasource mainDs) {
        this.mainDs = mainDs;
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

    @Override
    public void commit() {
        // the values are the main item's dynamic attributes: they are committed with it
        modified = false;
    }
}
