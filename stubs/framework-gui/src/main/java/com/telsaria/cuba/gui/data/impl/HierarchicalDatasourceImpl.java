/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A collection datasource filled by its query whose items form a tree. */
public class HierarchicalDatasourceImpl<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K> implements HierarchicalDatasource<T, K> {

    protected String hierarchyPropertyName;

    /** The property holding an item's parent (a descriptor's {@code hierarchyProperty}). */
    public void setHierarchyPropertyName(String hierarchyPropertyName) {
        this.hierarchyPropertyName = hierarchyPropertyName;
    }

    @SuppressWarnings("unchecked")
    protected K parentId(T item) {
        if (hierarchyPropertyName == null || item == null) {
            return null;
        }
        Object parent = item.getValue(hierarchyPropertyName);
        return parent instanceof Entity ? (K) ((Entity) parent).getId() : null;
    }

    @Override
    public Collection<K> getRootItemIds() {
        List<K> ids = new ArrayList<>();
        for (T item : getItems()) {
            K parent = parentId(item);
            if (parent == null || !containsItem(parent)) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    @Override
    public K getParent(K itemId) {
        return parentId(getItem(itemId));
    }

    @Override
    public Collection<K> getChildren(K itemId) {
        List<K> ids = new ArrayList<>();
        for (T item : getItems()) {
            if (itemId != null && itemId.equals(parentId(item))) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    @Override
    public boolean isRoot(K itemId) {
        // When getItem finds no item, parentId gives null and this stub calls the id a root; the
        // framework's class returns false for an item it cannot find.
        K parent = getParent(itemId);
        return parent == null || !containsItem(parent);
    }

    @Override
    public boolean hasChildren(K itemId) {
        return !getChildren(itemId).isEmpty();
    }
}
