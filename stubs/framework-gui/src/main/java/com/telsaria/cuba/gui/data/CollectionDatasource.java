/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.filter.QueryFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Holds a collection of entity instances, one of them the current item. */
public interface CollectionDatasource<T extends Entity<K>, K> extends Datasource<T> {

    @Nullable
    T getItem(K id);

    default T getItemNN(K id) {
        T item = getItem(id);
        if (item == null) {
            throw new IllegalStateException("Item " + id + " is not in datasource " + getId());
        }
        return item;
    }

    Collection<K> getItemIds();

    Collection<T> getItems();

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    boolean containsItem(K itemId);

    void addItem(T item);

    void removeItem(T item);

    void includeItem(T item);

    void excludeItem(T item);

    void clear();

    void revert();

    void modifyItem(T item);

    void updateItem(T item);

    String getQuery();

    QueryFilter getQueryFilter();

    void setQuery(String query);

    void setQuery(String query, QueryFilter filter);

    void setQueryFilter(QueryFilter filter);

    void refresh(Map<String, Object> parameters);

    /** Drops the loaded items, so the next refresh loads them again. */
    void invalidate();

    Map<String, Object> getLastRefreshParameters();

    int getMaxResults();

    void setMaxResults(int maxResults);

    boolean isSoftDeletion();

    void setSoftDeletion(boolean softDeletion);

    default void suspendListeners() {
    }

    default void resumeListeners() {
    }

    void addCollectionChangeListener(CollectionChangeListener<? super T, K> listener);

    void removeCollectionChangeListener(CollectionChangeListener<? super T, K> listener);

    enum Operation {
        REFRESH, CLEAR, ADD, REMOVE, UPDATE
    }

    enum RefreshMode {
        ALWAYS, NEVER
    }

    @FunctionalInterface
    interface CollectionChangeListener<T extends Entity<K>, K> {
        void collectionChanged(CollectionChangeEvent<T, K> e);
    }

    class CollectionChangeEvent<T extends Entity<K>, K> extends EventObject {
        private final Operation operation;
        private final List<T> items;

        public CollectionChangeEvent(CollectionDatasource<T, K> ds, Operation operation, List<T> items) {
            super(ds);
            this.operation = operation;
            this.items = items == null ? Collections.emptyList() : items;
        }

        @SuppressWarnings("unchecked")
        public CollectionDatasource<T, K> getDs() {
            return (CollectionDatasource<T, K>) getSource();
        }

        public Operation getOperation() {
            return operation;
        }

        public List<T> getItems() {
            return items;
        }
    }

    /** A datasource that can sort its items. */
    interface Sortable<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
        void sort(SortInfo... sortInfos);

        enum Order {
            ASC, DESC
        }

        class SortInfo<P> {
            private P propertyPath;
            private Order order;

            public P getPropertyPath() {
                return propertyPath;
            }

            public void setPropertyPath(P propertyPath) {
                this.propertyPath = propertyPath;
            }

            public Order getOrder() {
                return order;
            }

            public void setOrder(Order order) {
                this.order = order;
            }
        }
    }

    /** A datasource whose items keep an order. */
    interface Ordered<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
        K firstItemId();

        K lastItemId();

        K nextItemId(K itemId);

        K prevItemId(K itemId);

        boolean isFirstId(K itemId);

        boolean isLastId(K itemId);
    }

    /** A datasource whose items are reachable by their index. */
    interface Indexed<T extends Entity<K>, K> extends Ordered<T, K> {

        List<K> getItemIds(int startIndex, int numberOfItems);
    }

    /** A datasource that can hold its refreshes back. */
    interface Suspendable<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
        boolean isSuspended();

        void setSuspended(boolean suspended);
    }

    /** A datasource that loads a page of its query's results at a time. */
    interface SupportsPaging<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
        int getCount();

        int getFirstResult();

        void setFirstResult(int startPosition);
    }

    /** A datasource that can be told whether refresh() loads anything. */
    interface SupportsRefreshMode<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
        RefreshMode getRefreshMode();

        void setRefreshMode(RefreshMode refreshMode);
    }

    /** A datasource that applies the current application folder's conditions. */
    interface SupportsApplyToSelected<T extends Entity<K>, K> extends CollectionDatasource<T, K> {
    }
}
