/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.PropertyDatasource;

/** A datasource showing a reference property of its master datasource's item (followed when the item or the property
 *  changes). */
public class PropertyDatasourceImpl<T extends Entity> extends DatasourceImpl<T> implements PropertyDatasource<T> {

    protected Datasource masterDs;
    protected MetaProperty metaProperty;

    @Override
    @SuppressWarnings("unchecked")
    public void setup(String id, Datasource masterDs, String property) {
        this.id = id;
        this.masterDs = masterDs;
        this.metaProperty = masterDs.getMetaClass().getPropertyNN(property);
        this.metaClass = metaProperty.getRange().asClass();
        this.dsContext = masterDs.getDsContext();
        this.dataSupplier = masterDs.getDataSupplier();
        this.commitMode = CommitMode.PARENT;
        this.parentDs = masterDs;
        masterDs.addItemChangeListener(e -> {
            Entity master = e.getItem();
            setItem(master == null ? null : (T) master.getValue(property));
        });
        masterDs.addItemPropertyChangeListener(e -> {
            if (property.equals(e.getProperty())) {
                setItem((T) e.getValue());
            }
        });
    }

    /**
     * What its nested lists hand it at a commit (their new, changed and removed items) goes on to the master, whose
     * commit stores it (the datasource itself hands the master its own item only, after the master has been read).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void modified(T t) {
        super.modified(t);
        if (!t.equals(item) && masterDs instanceof DatasourceImplementation) {
            ((DatasourceImplementation) masterDs).modified(t);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deleted(T t) {
        super.deleted(t);
        if (!t.equals(item) && masterDs instanceof AbstractDatasource) {
            ((AbstractDatasource) masterDs).deleted(t);
        }
    }

    /**
     * After the master's commit the datasource shows the master's stored instance (as stored, with its version): a
     * later commit merges that one, not the one the editor began with.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void committed(java.util.Set<Entity> entities) {
        Entity master = masterDs.getItem();
        if (master != null && com.telsaria.cuba.core.global.PersistenceHelper.isLoaded(master, metaProperty.getName())
                && item != null && item.equals(master.getValue(metaProperty.getName()))) {
            detachListener(item);
            item = (T) master.getValue(metaProperty.getName());
            attachListener(item);
        }
        super.committed(entities);
    }

    @Override
    public Datasource getMaster() {
        return masterDs;
    }

    @Override
    public MetaProperty getProperty() {
        return metaProperty;
    }
}
