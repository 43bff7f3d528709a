/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;
import java.util.Map;

/** A collection datasource whose items come from {@link #getEntities}, not from a query. */
public abstract class CustomCollectionDatasource<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K> {

    protected abstract Collection<T> getEntities(Map<String, Object> params);

    @Override
    protected void loadData(Map<String, Object> params) {
        Collection<T> entities = getEntities(params);
        if (entities != null) {
            for (T entity : entities) {
                data.put(entity.getId(), entity);
                attachListener(entity);
            }
        }
    }
}
