/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The state all datasources share: id, commit mode, modified items and the listeners. */
public abstract class AbstractDatasource<T extends Entity> implements DatasourceImplementation<T> {

    protected String id;
    protected boolean modified;
    protected CommitMode commitMode = CommitMode.DATASTORE;
    protected Datasource parentDs;
    protected boolean allowCommit = true;
    protected boolean listenersEnabled = true;

    protected Collection<T> itemsToCreate = new LinkedHashSet<>();
    protected Collection<T> itemsToUpdate = new LinkedHashSet<>();
    protected Collection<T> itemsToDelete = new LinkedHashSet<>();

    protected final List<ItemChangeListener<T>> itemChangeListeners = new ArrayList<>();
    protected final List<ItemPropertyChangeListener<T>> itemPropertyChangeListeners = new ArrayList<>();
    protected final List<StateChangeListener<T>> stateChangeListeners = new ArrayList<>();

    /** Re-fires the item's property changes as the datasource's own. */
    protected final Instance.PropertyChangeListener listener = e -> {
        @SuppressWarnings("unchecked")
        T item = (T) e.getItem();
        if (!listenersEnabled) {
            return;
        }
        modified(item);
        fireItemPropertyChanged(item, e.getProperty(), e.getPrevValue(), e.getValue());
    };

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public CommitMode getCommitMode() {
        return commitMode;
    }

    @Override
    public Datasource getParent() {
        return parentDs;
    }

    @Override
    public void setParent(Datasource datasource) {
        this.parentDs = datasource;
        this.commitMode = datasource == null ? CommitMode.DATASTORE : CommitMode.PARENT;
    }

    @Override
    public boolean isAllowCommit() {
        return allowCommit;
    }

    @Override
    public void setAllowCommit(boolean allowCommit) {
        this.allowCommit = allowCommit;
    }

    @Override
    public void modified(T item) {
        if (PersistenceHelperBridge.isNew(item)) {
            itemsToCreate.add(item);
        } else if (!itemsToCreate.contains(item)) {
            // the instance named last is the one edited now (a reloaded copy replaces an earlier one of the same id)
            itemsToUpdate.remove(item);
            itemsToUpdate.add(item);
        }
        modified = true;
    }

    public void deleted(T item) {
        if (itemsToCreate.remove(item)) {
            itemsToUpdate.remove(item);
        } else {
            itemsToUpdate.remove(item);
            itemsToDelete.add(item);
        }
        modified = true;
    }

    public void clearCommitLists() {
        itemsToCreate.clear();
        itemsToUpdate.clear();
        itemsToDelete.clear();
    }

    @Override
    public Collection<T> getItemsToCreate() {
        return Collections.unmodifiableCollection(itemsToCreate);
    }

    @Override
    public Collection<T> getItemsToUpdate() {
        return Collections.unmodifiableCollection(itemsToUpdate);
    }

    @Override
    public Collection<T> getItemsToDelete() {
        return Collections.unmodifiableCollection(itemsToDelete);
    }

    public void suspendListeners() {
        listenersEnabled = false;
    }

    public void resumeListeners() {
        listenersEnabled = true;
    }

    protected void attachListener(Instance item) {
        if (item != null) {
            item.addPropertyChangeListener(listener);
        }
    }

    protected void attachListener(java.util.Collection<? extends Instance> items) {
        for (Instance item : items) {
            attachListener(item);
        }
    }

    protected void detachListener(java.util.Collection<? extends Instance> items) {
        for (Instance item : items) {
            detachListener(item);
        }
    }

    protected void detachListener(Instance item) {
        if (item != null) {
            item.removePropertyChangeListener(listener);
        }
    }

    @Override
    public void addItemChangeListener(ItemChangeListener<T> listener) {
        if (!itemChangeListeners.contains(listener)) {
            itemChangeListeners.add(listener);
        }
    }

    @Override
    public void addItemPropertyChangeListener(ItemPropertyChangeListener<T> listener) {
        if (!itemPropertyChangeListeners.contains(listener)) {
            itemPropertyChangeListeners.add(listener);
        }
    }

    @Override
    public void removeItemPropertyChangeListener(ItemPropertyChangeListener<T> listener) {
        itemPropertyChangeListeners.remove(listener);
    }

    @Override
    public void addStateChangeListener(StateChangeListener<T> listener) {
        if (!stateChangeListeners.contains(listener)) {
            stateChangeListeners.add(listener);
        }
    }

    protected void fireItemChanged(T prevItem) {
        if (!listenersEnabled) {
            return;
        }
        ItemChangeEvent<T> event = new ItemChangeEvent<>(this, prevItem, getItem());
        for (ItemChangeListener<T> l : new ArrayList<>(itemChangeListeners)) {
            l.itemChanged(event);
        }
    }

    protected void fireItemPropertyChanged(T item, String property, Object prevValue, Object value) {
        ItemPropertyChangeEvent<T> event = new ItemPropertyChangeEvent<>(this, item, property, prevValue, value);
        for (ItemPropertyChangeListener<T> l : new ArrayList<>(itemPropertyChangeListeners)) {
            l.itemPropertyChanged(event);
        }
    }

    protected void fireStateChanged(State prevState) {
        if (!listenersEnabled) {
            return;
        }
        StateChangeEvent<T> event = new StateChangeEvent<>(this, prevState, getState());
        for (StateChangeListener<T> l : new ArrayList<>(stateChangeListeners)) {
            l.stateChanged(event);
        }
    }

    @Override
    public void committed(Set<Entity> entities) {
        clearCommitLists();
        modified = false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + id + "'}";
    }

    /** Tells a new instance from a loaded one. */
    static final class PersistenceHelperBridge {
        private PersistenceHelperBridge() {
        }

        static boolean isNew(Object entity) {
            return com.telsaria.cuba.core.global.PersistenceHelper.isNew(entity);
        }
    }
}
