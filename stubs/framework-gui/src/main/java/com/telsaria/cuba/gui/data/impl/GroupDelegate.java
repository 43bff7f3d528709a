/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Groups a collection datasource's items by a list of property paths. */
public class GroupDelegate<T extends Entity<K>, K> {

    protected final CollectionDatasource<T, K> datasource;
    protected Object[] groupProperties = new Object[0];
    protected List<GroupInfo> roots = new ArrayList<>();
    protected Map<GroupInfo, List<GroupInfo>> children = new LinkedHashMap<>();
    protected Map<GroupInfo, List<T>> ownItems = new LinkedHashMap<>();
    protected Map<GroupInfo, GroupInfo> parents = new LinkedHashMap<>();

    public GroupDelegate(CollectionDatasource<T, K> datasource) {
        this.datasource = datasource;
    }

    public void groupBy(Object[] properties) {
        groupProperties = properties == null ? new Object[0] : properties;
        regroup();
    }

    @SuppressWarnings("unchecked")
    public void regroup() {
        roots = new ArrayList<>();
        children = new LinkedHashMap<>();
        ownItems = new LinkedHashMap<>();
        parents = new LinkedHashMap<>();
        if (groupProperties.length == 0) {
            return;
        }
        for (T item : datasource.getItems()) {
            LinkedHashMap<Object, Object> values = new LinkedHashMap<>();
            GroupInfo parent = null;
            for (Object property : groupProperties) {
                values.put(property, value(item, property));
                GroupInfo group = new GroupInfo(values);
                List<GroupInfo> siblings = parent == null ? roots : children.computeIfAbsent(parent, k -> new ArrayList<>());
                if (!siblings.contains(group)) {
                    siblings.add(group);
                }
                if (parent != null) {
                    parents.put(group, parent);
                }
                parent = group;
            }
            ownItems.computeIfAbsent(parent, k -> new ArrayList<>()).add(item);
        }
    }

    protected Object value(T item, Object property) {
        if (property instanceof MetaPropertyPath) {
            return getValueByProperty(item, (MetaPropertyPath) property);
        }
        String path = property instanceof MetaPropertyPath ? property.toString() : String.valueOf(property);
        return item.getValueEx(path);
    }

    public boolean hasGroups() {
        return groupProperties.length > 0;
    }

    public Collection<?> getGroupProperties() {
        return Arrays.asList(groupProperties);
    }

    public List<GroupInfo> rootGroups() {
        return Collections.unmodifiableList(roots);
    }

    public List<GroupInfo> getChildren(GroupInfo group) {
        return children.getOrDefault(group, Collections.emptyList());
    }

    public List<T> getOwnChildItems(GroupInfo group) {
        return ownItems.getOrDefault(group, Collections.emptyList());
    }

    public List<T> getChildItems(GroupInfo group) {
        List<T> result = new ArrayList<>(getOwnChildItems(group));
        for (GroupInfo child : getChildren(group)) {
            result.addAll(getChildItems(child));
        }
        return result;
    }

    public GroupInfo getParentGroup(T entity) {
        for (Map.Entry<GroupInfo, List<T>> e : ownItems.entrySet()) {
            if (e.getValue().contains(entity)) {
                return e.getKey();
            }
        }
        return null;
    }

    public List<GroupInfo> getGroupPath(T entity) {
        List<GroupInfo> path = new ArrayList<>();
        for (GroupInfo g = getParentGroup(entity); g != null; g = parents.get(g)) {
            path.add(0, g);
        }
        return path;
    }

    public Collection<K> getGroupItemIds(GroupInfo group) {
        List<K> ids = new ArrayList<>();
        for (T t : getChildItems(group)) {
            ids.add(t.getId());
        }
        return ids;
    }

    public int getGroupItemsCount(GroupInfo group) {
        return getChildItems(group).size();
    }

    public boolean hasChildren(GroupInfo group) {
        return !getChildren(group).isEmpty();
    }

    public boolean containsGroup(GroupInfo group) {
        return parents.containsKey(group) || roots.contains(group);
    }

    protected SortDelegate sortDelegate;
    protected SortDelegate groupSortDelegate;

    /** A delegate that sorts the datasource's items (sortDelegate) and then its groups (groupSortDelegate). */
    public GroupDelegate(CollectionDatasource<T, K> datasource, SortDelegate sortDelegate, SortDelegate groupSortDelegate) {
        this(datasource);
        this.sortDelegate = sortDelegate;
        this.groupSortDelegate = groupSortDelegate;
    }

    /** The value of the item an item is grouped by. */
    protected Object getValueByProperty(T item, MetaPropertyPath property) {
        return item.getValueEx(property.toString());
    }

    /** Sorts the grouped datasource: its items, then its groups. */
    protected void doSort(CollectionDatasource.Sortable.SortInfo<MetaPropertyPath>[] sortInfos) {
        if (sortDelegate != null) {
            sortDelegate.sort(sortInfos);
        }
        if (groupSortDelegate != null) {
            groupSortDelegate.sort(sortInfos);
        }
    }

    /** Sorts by the given sort infos. */
    public interface SortDelegate {
        void sort(CollectionDatasource.Sortable.SortInfo<MetaPropertyPath>[] sortInfos);
    }
}
