/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.impl.EntityValuesComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang3.StringUtils;

/** A collection datasource filled by its JPQL query through the data supplier, kept in query order. */
public class CollectionDatasourceImpl<T extends Entity<K>, K> extends AbstractCollectionDatasource<T, K>
        implements CollectionDatasource.Sortable<T, K>, CollectionDatasource.Indexed<T, K>,
        CollectionDatasource.Suspendable<T, K>, CollectionDatasource.SupportsPaging<T, K> {

    protected LinkedMap<K, T> data = new LinkedMap<>();
    protected SortInfo<MetaPropertyPath>[] sortInfos;
    protected boolean suspended;
    protected boolean refreshOnResumeRequired;
    protected int firstResult;
    /** The query of the last load. */
    protected LoadContext.Query lastQuery;
    /** What the last load failed with, if it failed. */
    protected Throwable dataLoadError;
    /** The loaded items' local values as loaded or stored: a controller's plain setter (not enhanced) reports no change. */
    protected final Map<Object, Map<String, Object>> loadedItemValues = new HashMap<>();

    @Override
    public void refresh() {
        refresh(savedParameters == null ? Collections.emptyMap() : savedParameters);
    }

    @Override
    public void refresh(Map<String, Object> parameters) {
        if (refreshMode == RefreshMode.NEVER) {
            return;
        }
        savedParameters = parameters == null ? Collections.emptyMap() : new HashMap<>(parameters);
        if (suspended) {
            refreshOnResumeRequired = true;
            return;
        }
        if (state == State.NOT_INITIALIZED) {
            initialized();
        }
        Collection prevIds = beforeRefresh(savedParameters);
        invalidate();
        loadData(savedParameters);
        if (sortInfos != null) {
            doSort();
        }
        State prev = state;
        state = State.VALID;
        if (prev != State.VALID) {
            fireStateChanged(prev);
        }
        if (item != null && !data.containsKey(item.getId())) {
            setItem(null);
        } else if (item != null) {
            // the same item reloaded stays chosen: no item change is reported
            detachListener(item);
            item = data.get(item.getId());
            attachListener(item);
        }
        fireCollectionChanged(Operation.REFRESH, Collections.emptyList());
        afterRefresh(savedParameters, prevIds);
    }

    /** Called before the items are dropped for a refresh; gives the ids of the items before it. */
    protected Collection beforeRefresh(Map<String, Object> params) {
        return new ArrayList<>(data.keySet());
    }

    /** The load context of the query for the parameters (null when there is nothing to load), for loading elsewhere. */
    protected LoadContext beforeLoadData(Map<String, Object> params) {
        return StringUtils.isBlank(query) || dataSupplier == null ? null : createLoadContext(params);
    }

    /** Called once a refresh has loaded the items, with the ids of the items before it. */
    protected void afterRefresh(Map<String, Object> params, Collection prevIds) {
    }

    @Override
    public void invalidate() {
        for (T entity : data.values()) {
            detachListener(entity);
        }
        data.clear();
        loadedItemValues.clear();
        clearCommitLists();
        modified = false;
    }

    /** Loads the items the query gives for the parameters into {@link #data}. */
    protected void loadData(Map<String, Object> params) {
        if (StringUtils.isBlank(query) || dataSupplier == null || lacksMasterItem()) {
            return;
        }
        LoadContext<T> context = createLoadContext(params);
        List<T> entities = dataSupplier.loadList(context);
        lastQuery = context.getQuery();
        for (T entity : entities) {
            data.put(entity.getId(), entity);
            attachListener(entity);
            if (commitMode == CommitMode.DATASTORE) {
                loadedItemValues.put(entity.getId(), localValues(entity));
            }
        }
        afterLoadData(params, context, entities);
    }

    protected void afterLoadData(Map<String, Object> params, LoadContext context, Collection<T> entities) {
    }

    @SuppressWarnings("unchecked")
    protected LoadContext<T> createLoadContext(Map<String, Object> params) {
        LoadContext<T> context = new LoadContext<T>((Class<T>) (Class) metaClass.getJavaClass());
        LoadContext.Query q = context.setQueryString(getJpqlQuery());
        for (Map.Entry<String, Object> e : getQueryParameters(params).entrySet()) {
            q.setParameter(e.getKey(), e.getValue());
        }
        if (maxResults > 0) {
            q.setMaxResults(maxResults);
        }
        if (firstResult > 0) {
            q.setFirstResult(firstResult);
        }
        if (view != null) {
            context.setView(view);
        }
        context.setSoftDeletion(softDeletion);
        prepareLoadContext(context);
        return context;
    }

    /** Called with each load context before it is run. */
    protected void prepareLoadContext(LoadContext<?> loadContext) {
    }

    @Override
    public T getItem(K id) {
        return data.get(id);
    }

    @Override
    public Collection<K> getItemIds() {
        return Collections.unmodifiableList(new ArrayList<>(data.keySet()));
    }

    @Override
    public Collection<T> getItems() {
        return Collections.unmodifiableList(new ArrayList<>(data.values()));
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean containsItem(K itemId) {
        return data.containsKey(itemId);
    }

    @Override
    public void addItem(T item) {
        checkState();
        data.put(item.getId(), item);
        attachListener(item);
        modified(item);
        fireCollectionChanged(Operation.ADD, Collections.singletonList(item));
    }

    @Override
    public void removeItem(T item) {
        checkState();
        if (this.item != null && this.item.equals(item)) {
            setItem(null);
        }
        data.remove(item.getId());
        detachListener(item);
        deleted(item);
        fireCollectionChanged(Operation.REMOVE, Collections.singletonList(item));
    }

    @Override
    public void includeItem(T item) {
        checkState();
        data.put(item.getId(), item);
        attachListener(item);
        fireCollectionChanged(Operation.ADD, Collections.singletonList(item));
    }

    @Override
    public void excludeItem(T item) {
        checkState();
        if (this.item != null && this.item.equals(item)) {
            setItem(null);
        }
        data.remove(item.getId());
        detachListener(item);
        fireCollectionChanged(Operation.REMOVE, Collections.singletonList(item));
    }

    @Override
    public void clear() {
        checkState();
        for (T entity : data.values()) {
            detachListener(entity);
        }
        data.clear();
        setItem(null);
        fireCollectionChanged(Operation.CLEAR, Collections.emptyList());
    }

    @Override
    public void revert() {
        refresh();
    }

    @Override
    public void modifyItem(T item) {
        if (data.containsKey(item.getId())) {
            updateItem(item);
            modified(item);
        }
    }

    @Override
    public void updateItem(T item) {
        if (!data.containsKey(item.getId())) {
            return;
        }
        T old = data.get(item.getId());
        detachListener(old);
        data.put(item.getId(), item);
        attachListener(item);
        if (old != item && itemsToCreate.remove(old)) {
            itemsToCreate.add(item);
        }
        if (old != item && loadedItemValues.containsKey(item.getId())) {
            loadedItemValues.put(item.getId(), localValues(item));
        }
        if (this.item != null && this.item.equals(item)) {
            T prev = this.item;
            this.item = item;
            fireItemChanged(prev);
        }
        fireCollectionChanged(Operation.UPDATE, Collections.singletonList(item));
    }

    @Override
    public void setItem(T item) {
        if (item != null && !data.containsKey(item.getId())) {
            includeItem(item);
        }
        super.setItem(item);
    }

    protected void checkState() {
        if (state == State.NOT_INITIALIZED) {
            initialized();
        }
        if (state != State.VALID) {
            valid();
        }
    }

    @Override
    public void commit() {
        if (!allowCommit || !isModified()) {
            return;
        }
        if (commitMode == CommitMode.DATASTORE) {
            CommitContext context = new CommitContext(union(), itemsToDelete);
            Set<com.telsaria.cuba.core.entity.Entity> result = dataSupplier.commit(context);
            committed(result);
        } else {
            super.commit();
        }
    }

    /** An item whose local values differ from those loaded is modified (see {@link #loadedItemValues}). */
    @Override
    public boolean isModified() {
        // The framework's isModified just reports the flag. This stub instead compares each item's
        // current local values with the snapshot taken when it was loaded in DATASTORE commit
        // mode, or when it was committed. A difference calls modified() and stores the new
        // snapshot, so a plain call here can add items to the update list.
        for (T t : data.values()) {
            Map<String, Object> values = localValues(t);
            if (loadedItemValues.containsKey(t.getId()) && !values.equals(loadedItemValues.put(t.getId(), values))) {
                modified(t);
            }
        }
        return super.isModified();
    }

    private Collection<T> union() {
        List<T> all = new ArrayList<>(itemsToCreate);
        for (T t : itemsToUpdate) {
            if (!all.contains(t)) {
                all.add(t);
            }
        }
        return all;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void committed(Set<com.telsaria.cuba.core.entity.Entity> entities) {
        for (com.telsaria.cuba.core.entity.Entity e : entities) {
            T t = (T) e;
            if (data.containsKey(t.getId())) {
                detachListener(data.get(t.getId()));
                data.put(t.getId(), t);
                attachListener(t);
                loadedItemValues.put(t.getId(), localValues(t));
            }
            if (item != null && item.equals(t)) {
                item = t;
            }
        }
        clearCommitLists();
        modified = false;
    }

    // Sortable

    @Override
    @SuppressWarnings("unchecked")
    public void sort(SortInfo... sortInfos) {
        // In this stub sortOnDb is never read, so sorting always reorders the already loaded items
        // in memory and runs no query. The framework can instead reload the rows sorted by the
        // database.
        this.sortInfos = sortInfos;
        doSort();
        fireCollectionChanged(Operation.REFRESH, Collections.emptyList());
    }

    protected void doSort() {
        if (sortInfos == null || sortInfos.length == 0 || data.isEmpty()) {
            return;
        }
        List<T> list = new ArrayList<>(data.values());
        list.sort(createEntityComparator());
        data.clear();
        for (T t : list) {
            data.put(t.getId(), t);
        }
    }

    protected Comparator<T> createEntityComparator() {
        MetaPropertyPath path = sortInfos[0].getPropertyPath();
        boolean asc = Order.ASC.equals(sortInfos[0].getOrder());
        return Comparator.comparing(e -> e.getValueEx(path.toString()), EntityValuesComparator.asc(asc));
    }

    // Ordered, Indexed

    @Override
    public K firstItemId() {
        return data.isEmpty() ? null : data.firstKey();
    }

    @Override
    public K lastItemId() {
        return data.isEmpty() ? null : data.lastKey();
    }

    @Override
    public K nextItemId(K itemId) {
        return data.nextKey(itemId);
    }

    @Override
    public K prevItemId(K itemId) {
        return data.previousKey(itemId);
    }

    @Override
    public boolean isFirstId(K itemId) {
        return itemId != null && itemId.equals(firstItemId());
    }

    @Override
    public boolean isLastId(K itemId) {
        return itemId != null && itemId.equals(lastItemId());
    }

    @Override
    public List<K> getItemIds(int startIndex, int numberOfItems) {
        List<K> ids = new ArrayList<>(data.keySet());
        return ids.subList(startIndex, Math.min(ids.size(), startIndex + numberOfItems));
    }

    // Suspendable

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    @Override
    public void setSuspended(boolean suspended) {
        boolean wasSuspended = this.suspended;
        this.suspended = suspended;
        if (wasSuspended && !suspended && refreshOnResumeRequired) {
            refreshOnResumeRequired = false;
            refresh(savedParameters);
        }
    }

    // SupportsPaging

    @Override
    public int getCount() {
        if (StringUtils.isBlank(query) || dataSupplier == null) {
            return size();
        }
        LoadContext<T> context = createLoadContext(savedParameters);
        context.getQuery().setMaxResults(0);
        context.getQuery().setFirstResult(0);
        return (int) dataSupplier.getCount(context);
    }

    @Override
    public int getFirstResult() {
        return firstResult;
    }

    @Override
    public void setFirstResult(int startPosition) {
        this.firstResult = startPosition;
    }

    /** Whether sorting reloads the rows sorted by the database (false: sorted in memory). */
    protected boolean sortOnDb = true;
}
