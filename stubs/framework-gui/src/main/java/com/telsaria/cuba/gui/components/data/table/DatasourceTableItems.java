/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.table;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.meta.EntityTableItems;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collection;

/** Table rows read from a collection datasource; the selected row is the datasource's current item. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DatasourceTableItems<E extends Entity> implements EntityTableItems<E> {

    protected final CollectionDatasource datasource;

    public DatasourceTableItems(CollectionDatasource datasource) {
        this.datasource = datasource;
    }

    public CollectionDatasource getDatasource() {
        return datasource;
    }

    @Override
    public Collection<?> getItemIds() {
        return datasource.getItemIds();
    }

    @Override
    public E getItem(Object itemId) {
        return (E) datasource.getItem(itemId);
    }

    @Override
    public E getSelectedItem() {
        return (E) datasource.getItem();
    }

    @Override
    public void setSelectedItem(E item) {
        datasource.setItem(item);
    }
}
