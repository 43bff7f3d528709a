/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.PropertyDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection datasource showing a collection property of its master datasource's item: adding and
 * removing items changes that collection, and the master is told of the change.
 */
public class CollectionPropertyDatasourceImpl<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K>
        implements PropertyDatasource<T> {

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
            refresh();
        });
    }

    @Override
    public Datasource getMaster() {
        return masterDs;
    }

    @Override
    public MetaProperty getProperty() {
        return metaProperty;
    }

    @SuppressWarnings("unchecked")
    protected Collection<T> getCollection() {
        Entity master = masterDs == null ? null : masterDs.getItem();
        if (master == null) {
            return null;
        }
        return (Collection<T>) master.getValue(metaProperty.getName());
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        Collection<T> collection = getCollection();
        if (collection != null) {
            for (T t : collection) {
                data.put(t.getId(), t);
                attachListener(t);
                loadedItemValues.put(t.getId(), localValues(t));
                // a new instance in the collection (made with a new master) is stored with its master
                if (com.telsaria.cuba.core.global.PersistenceHelper.isNew(t)) {
                    modified(t);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addItem(T item) {
        Collection<T> collection = getCollection();
        if (collection == null && masterDs != null && masterDs.getItem() != null) {
            collection = List.class.isAssignableFrom(propertyType()) ? new ArrayList<>() : new LinkedHashSet<>();
            masterDs.getItem().setValue(metaProperty.getName(), collection);
        }
        if (collection != null && !collection.contains(item)) {
            collection.add(item);
        }
        super.addItem(item);
        masterModified();
    }

    /** The declared type of the master's property (a list or a set). */
    protected Class<?> propertyType() {
        java.lang.reflect.AnnotatedElement element = metaProperty.getAnnotatedElement();
        if (element instanceof java.lang.reflect.Field) {
            return ((java.lang.reflect.Field) element).getType();
        }
        return element instanceof java.lang.reflect.Method ? ((java.lang.reflect.Method) element).getReturnType()
                : metaProperty.getJavaType();
    }

    @Override
    public void removeItem(T item) {
        Collection<T> collection = getCollection();
        if (collection != null) {
            collection.remove(item);
        }
        super.removeItem(item);
        masterModified();
    }

    @Override
    public void excludeItem(T item) {
        Collection<T> collection = getCollection();
        if (collection != null) {
            collection.remove(item);
        }
        super.excludeItem(item);
        masterModified();
    }

    /** An edited copy takes its item's place in the master's collection and among the items to update too. */
    @Override
    @SuppressWarnings("unchecked")
    public void updateItem(T item) {
        T old = data.get(item.getId());
        Collection<T> collection = getCollection();
        if (old != null && old != item) {
            if (collection instanceof List && collection.contains(old)) {
                ((List<T>) collection).set(((List<T>) collection).indexOf(old), item);
            } else if (collection != null && collection.remove(old)) {
                collection.add(item);
            }
            if (itemsToUpdate.remove(old)) {
                itemsToUpdate.add(item);
            }
        }
        super.updateItem(item);
    }

    @SuppressWarnings("unchecked")
    protected void masterModified() {
        if (masterDs instanceof DatasourceImplementation && masterDs.getItem() != null) {
            ((DatasourceImplementation) masterDs).modified(masterDs.getItem());
        }
    }

    @Override
    public void commit() {
        handOver();
        clearCommitLists();
    }

    /** Hands the pending items to the master; they stay listed here (for the screen's commit listeners) until cleared. */
    void handOver() {
        if (masterDs instanceof DatasourceImplementation) {
            DatasourceImplementation parent = (DatasourceImplementation) masterDs;
            for (T t : itemsToCreate) {
                parent.modified(t);
            }
            for (T t : itemsToUpdate) {
                parent.modified(t);
            }
            // the removed items of a composition are removed with the master
            if (metaProperty.getType() == com.telsaria.chile.core.model.MetaProperty.Type.COMPOSITION) {
                for (T t : itemsToDelete) {
                    if (!com.telsaria.cuba.core.global.PersistenceHelper.isNew(t) && parent instanceof AbstractDatasource) {
                        ((AbstractDatasource<T>) parent).deleted(t);
                    }
                }
            }
        }
        modified = false;
    }

    /**
     * After a commit the stored instances take their items' places in the master's collection (a stored master holds
     * them already) and the datasource shows that collection (its tables edit them): a later commit merges them, not
     * the stale ones. A stored item's loaded reference to its master is the master's instance, as its editor loaded it
     * (an item stored without its master comes back, with no view, referring to an instance whose links are unloaded).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void committed(Set<Entity> entities) {
        Collection<T> collection = getCollection();
        if (collection != null) {
            MetaProperty inverse = metaProperty.getInverse();
            Entity master = masterDs.getItem();
            for (Entity e : entities) {
                if (collection instanceof List && collection.contains(e)) {
                    ((List<T>) collection).set(((List<T>) collection).indexOf(e), (T) e);
                } else if (collection.remove(e)) {
                    collection.add((T) e);
                } else {
                    continue;
                }
                if (inverse != null && !inverse.getRange().getCardinality().isMany()
                        && com.telsaria.cuba.core.global.PersistenceHelper.isLoaded(e, inverse.getName())
                        && e.getValue(inverse.getName()) != master) {
                    ((com.telsaria.chile.core.model.impl.AbstractInstance) e).setValue(inverse.getName(), master, false);
                }
            }
            Set<T> shown = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            shown.addAll(data.values());
            if (collection.size() != shown.size() || !shown.containsAll(collection)) {
                refresh();
            }
        }
        super.committed(entities);
    }

    @Override
    public State getState() {
        return masterDs == null ? state : masterDs.getState() == State.VALID && state != State.NOT_INITIALIZED ? State.VALID : state;
    }
}
