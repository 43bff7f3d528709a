/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.GroupDatasource;

import java.util.Collection;
import java.util.List;

/** A collection datasource filled by its query whose items can be grouped. */
public class GroupDatasourceImpl<T extends Entity<K>, K> extends CollectionDatasourceImpl<T, K> implements GroupDatasource<T, K> {

    protected GroupDelegate<T, K> groupDelegate = new GroupDelegate<>(this);

    @Override
    protected void fireCollectionChanged(Operation operation, List<T> items) {
        groupDelegate.regroup();
        super.fireCollectionChanged(operation, items);
    }

    @Override
    public void groupBy(Object[] properties) {
        groupDelegate.groupBy(properties);
    }

    @Override
    public List<GroupInfo> rootGroups() {
        return groupDelegate.rootGroups();
    }

    @Override
    public boolean hasGroups() {
        return groupDelegate.hasGroups();
    }

    @Override
    public Collection<?> getGroupProperties() {
        return groupDelegate.getGroupProperties();
    }

    @Override
    public List<GroupInfo> getChildren(GroupInfo groupId) {
        return groupDelegate.getChildren(groupId);
    }

    @Override
    public List<T> getOwnChildItems(GroupInfo groupId) {
        return groupDelegate.getOwnChildItems(groupId);
    }

    @Override
    public List<T> getChildItems(GroupInfo groupId) {
        return groupDelegate.getChildItems(groupId);
    }

    @Override
    public GroupInfo getParentGroup(T entity) {
        return groupDelegate.getParentGroup(entity);
    }

    @Override
    public List<GroupInfo> getGroupPath(T entity) {
        return groupDelegate.getGroupPath(entity);
    }

    @Override
    public Collection<K> getGroupItemIds(GroupInfo groupId) {
        return groupDelegate.getGroupItemIds(groupId);
    }

    @Override
    public int getGroupItemsCount(GroupInfo groupId) {
        return groupDelegate.getGroupItemsCount(groupId);
    }

    @Override
    public boolean hasChildren(GroupInfo groupId) {
        return groupDelegate.hasChildren(groupId);
    }

    @Override
    public boolean containsGroup(GroupInfo groupId) {
        return groupDelegate.containsGroup(groupId);
    }

    /** Sorts the items by the collection's comparator. */
    protected final GroupDelegate.SortDelegate sortDelegate = sortInfos -> super.doSort();
    /** Builds the groups again in the items' new order. */
    protected final GroupDelegate.SortDelegate groupSortDelegate = sortInfos -> groupDelegate.regroup();

    @Override
    @SuppressWarnings("unchecked")
    public void sort(SortInfo... sortInfos) {
        if (!groupDelegate.hasGroups()) {
            super.sort(sortInfos);
            return;
        }
        this.sortInfos = sortInfos;
        if (sortInfos != null && sortInfos.length > 0 && !data.isEmpty()) {
            groupDelegate.doSort(sortInfos);
        }
        fireCollectionChanged(Operation.REFRESH, java.util.Collections.emptyList());
    }
}
