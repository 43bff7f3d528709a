/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.value;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.meta.EntityValueSource;
import com.telsaria.cuba.gui.data.Datasource;

/** The value at a property path of a datasource's current item. */
public class DatasourceValueSource<E extends Entity, V> implements EntityValueSource<E, V> {

    protected final Datasource<E> datasource;
    protected final MetaPropertyPath metaPropertyPath;

    public DatasourceValueSource(Datasource<E> datasource, String property) {
        this.datasource = datasource;
        this.metaPropertyPath = datasource.getMetaClass().getPropertyPath(property);
        if (metaPropertyPath == null) {
            throw new IllegalArgumentException("No property " + property + " in " + datasource.getMetaClass().getName());
        }
    }

    /** The value at a path the datasource's meta-class does not list (a dynamic attribute of its item). */
    public DatasourceValueSource(Datasource<E> datasource, MetaPropertyPath metaPropertyPath) {
        this.datasource = datasource;
        this.metaPropertyPath = metaPropertyPath;
    }

    public Datasource<E> getDatasource() {
        return datasource;
    }

    @Override
    public MetaClass getEntityMetaClass() {
        return datasource.getMetaClass();
    }

    @Override
    public MetaPropertyPath getMetaPropertyPath() {
        return metaPropertyPath;
    }

    @Override
    public E getItem() {
        return datasource.getItem();
    }

    @Override
    public V getValue() {
        E item = datasource.getItem();
        return item == null ? null : item.getValueEx(metaPropertyPath);
    }

    @Override
    public void setValue(V value) {
        E item = datasource.getItem();
        if (item != null) {
            item.setValueEx(String.join(".", metaPropertyPath.getPath()), value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<V> getType() {
        return (Class<V>) metaPropertyPath.getRangeJavaClass();
    }

    @Override
    public boolean isReadOnly() {
        return metaPropertyPath.getMetaProperty().isReadOnly();
    }
}
