/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/** A collection datasource whose items form a tree through a parent property. */
public interface HierarchicalDatasource<T extends Entity<K>, K> extends CollectionDatasource<T, K> {

    Collection<K> getRootItemIds();

    K getParent(K itemId);

    Collection<K> getChildren(K itemId);

    boolean isRoot(K itemId);

    boolean hasChildren(K itemId);
}
