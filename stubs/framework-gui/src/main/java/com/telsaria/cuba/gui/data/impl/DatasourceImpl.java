/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.DsContext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/** A datasource of one item, committed through the data supplier or into its parent datasource. */
public class DatasourceImpl<T extends Entity> extends AbstractDatasource<T> {

    protected DsContext dsContext;
    protected DataSupplier dataSupplier;
    protected MetaClass metaClass;
    protected View view;
    protected State state = State.NOT_INITIALIZED;
    protected T item;
    /** The item's local values as loaded: a controller's call of a plain setter (not enhanced) reports no change,
     *  so a datastore datasource finds it by comparing with them. */
    protected final java.util.Map<String, Object> loadedValues = new java.util.HashMap<>();

    protected com.telsaria.cuba.core.global.Metadata metadata = bean(com.telsaria.cuba.core.global.Metadata.NAME);
    protected com.telsaria.cuba.core.global.Messages messages = bean(com.telsaria.cuba.core.global.Messages.NAME);

    /** A bean of the running application, or null when none runs (a datasource made outside a UI). */
    protected static <B> B bean(String name) {
        return com.telsaria.cuba.core.sys.AppContext.getApplicationContext() == null ? null
                : com.telsaria.cuba.core.global.AppBeans.get(name);
    }

    public void setDataSupplier(DataSupplier dataSupplier) {
        this.dataSupplier = dataSupplier;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public void setup(DsContext dsContext, DataSupplier dataSupplier, String id, MetaClass metaClass, View view) {
        this.id = id;
        this.dsContext = dsContext;
        this.dataSupplier = dataSupplier;
        this.metaClass = metaClass;
        this.view = view;
    }

    @Override
    public DsContext getDsContext() {
        return dsContext;
    }

    @Override
    public void setDsContext(DsContext dsContext) {
        this.dsContext = dsContext;
    }

    @Override
    public DataSupplier getDataSupplier() {
        return dataSupplier;
    }

    @Override
    public MetaClass getMetaClass() {
        return metaClass;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void initialized() {
        State prev = state;
        state = State.INVALID;
        fireStateChanged(prev);
    }

    @Override
    public void valid() {
        State prev = state;
        state = State.VALID;
        fireStateChanged(prev);
    }

    @Override
    public T getItem() {
        return item;
    }

    @Override
    public void setItem(T item) {
        if (state == State.NOT_INITIALIZED) {
            initialized();
        }
        T prev = this.item;
        if (Objects.equals(prev, item) && prev == item) {
            return;
        }
        detachListener(prev);
        this.item = item;
        attachListener(item);
        keepLoadedValues();
        if (item != null && com.telsaria.cuba.core.global.PersistenceHelper.isNew(item)) {
            itemsToCreate.add(item);
            modified = true;
        }
        if (state != State.VALID) {
            valid();
        }
        fireItemChanged(prev);
    }

    @Override
    public void refresh() {
        if (item != null && dataSupplier != null && !com.telsaria.cuba.core.global.PersistenceHelper.isNew(item)) {
            T prev = item;
            detachListener(item);
            item = dataSupplier.reload(item, view);
            attachListener(item);
            keepLoadedValues();
            fireItemChanged(prev);
        }
    }

    @Override
    public void commit() {
        if (!allowCommit) {
            return;
        }
        if (commitMode == CommitMode.DATASTORE) {
            if (!isModified() || item == null) {
                return;
            }
            CommitContext context = new CommitContext(itemsToCreate.isEmpty() && itemsToUpdate.isEmpty()
                    ? Collections.singleton(item) : union());
            for (T removed : itemsToDelete) {
                context.addInstanceToRemove(removed);
            }
            Set<Entity> result = dataSupplier.commit(context);
            committed(result);
        } else if (commitMode == CommitMode.PARENT && parentDs instanceof DatasourceImplementation && item != null) {
            @SuppressWarnings("unchecked")
            DatasourceImplementation<T> parent = (DatasourceImplementation<T>) parentDs;
            if (parentDs instanceof com.telsaria.cuba.gui.data.CollectionDatasource
                    && !((com.telsaria.cuba.gui.data.CollectionDatasource) parentDs).containsItem(item.getId())) {
                ((com.telsaria.cuba.gui.data.CollectionDatasource) parentDs).addItem(item);
            } else {
                if (parentDs instanceof com.telsaria.cuba.gui.data.CollectionDatasource
                        && ((com.telsaria.cuba.gui.data.CollectionDatasource) parentDs).getItem(item.getId()) != item) {
                    // an edited copy takes its item's place
                    ((com.telsaria.cuba.gui.data.CollectionDatasource) parentDs).updateItem(item);
                }
                parent.modified(item);
            }
            clearCommitLists();
            modified = false;
        }
    }

    private java.util.Collection<T> union() {
        java.util.Set<T> all = new java.util.LinkedHashSet<>(itemsToCreate);
        all.addAll(itemsToUpdate);
        return all;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void committed(Set<Entity> entities) {
        if (item != null) {
            for (Entity e : entities) {
                if (e.equals(item)) {
                    detachListener(item);
                    item = (T) e;
                    attachListener(item);
                }
            }
        }
        super.committed(entities);
        keepLoadedValues();
    }

    protected void keepLoadedValues() {
        loadedValues.clear();
        if (item == null || metadata == null || commitMode != CommitMode.DATASTORE
                || this instanceof com.telsaria.cuba.gui.data.CollectionDatasource) {
            return;
        }
        loadedValues.putAll(localValues(item));
    }

    /** The entity's stored local values (datatypes and enums) and the ids of its loaded links, those that can be read. */
    protected java.util.Map<String, Object> localValues(T t) {
        java.util.Map<String, Object> values = new java.util.HashMap<>();
        for (com.telsaria.chile.core.model.MetaProperty p : t.getMetaClass().getProperties()) {
            boolean link = p.getRange().isClass() && !p.getRange().getCardinality().isMany() && metadata != null
                    && !metadata.getTools().isEmbedded(p) && com.telsaria.cuba.core.global.PersistenceHelper.isLoaded(t, p.getName());
            if ((p.getRange().isDatatype() || p.getRange().isEnum() || link) && metadata != null && metadata.getTools().isPersistent(p)) {
                try {
                    values.put(p.getName(), idOf(t.getValue(p.getName())));
                } catch (RuntimeException e) {
                    // not loaded: not compared
                }
            }
        }
        return values;
    }

    @Override
    public boolean isModified() {
        // Unlike the framework, whose isModified only reports the flag that change events set,
        // this stub also compares the item's current local values with those kept when it was
        // loaded. On the first difference it calls modified(item), so asking the question can
        // itself add the item to the items to update.
        if (!modified && item != null) {
            for (java.util.Map.Entry<String, Object> e : loadedValues.entrySet()) {
                if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(e.getValue(),
                        idOf(item.getValue(e.getKey())))) {
                    modified(item);
                    break;
                }
            }
        }
        return modified;
    }

    /** A linked entity's id (a link is compared by the entity it names), any other value itself. */
    protected static Object idOf(Object value) {
        return value instanceof Entity ? ((Entity) value).getId() : value;
    }

    public void setView(View view) {
        this.view = view;
    }
}
