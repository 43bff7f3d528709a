/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.model.CollectionContainer;

import java.util.Collection;
import java.util.List;

/**
 * A screen descriptor's {@code <collection>} data container: a collection datasource without a query whose items the
 * controller sets, so that the components bind to it as to any collection datasource.
 */
public class CollectionContainerDatasource<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K>
        implements CollectionContainer<T> {

    @Override
    public MetaClass getEntityMetaClass() {
        return getMetaClass();
    }

    @Override
    public List<T> getItems() {
        return (List<T>) super.getItems();
    }

    @Override
    public void setItems(Collection<T> entities) {
        clear();
        if (entities != null) {
            for (T entity : entities) {
                includeItem(entity);
            }
        }
    }
}
