/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.impl.GroupInfo;

import java.util.Collection;
import java.util.List;

/** A collection datasource whose items can be grouped by properties. */
public interface GroupDatasource<T extends Entity<K>, K> extends CollectionDatasource<T, K> {

    void groupBy(Object[] properties);

    List<GroupInfo> rootGroups();

    boolean hasGroups();

    Collection<?> getGroupProperties();

    List<GroupInfo> getChildren(GroupInfo groupId);

    List<T> getOwnChildItems(GroupInfo groupId);

    List<T> getChildItems(GroupInfo groupId);

    GroupInfo getParentGroup(T entity);

    List<GroupInfo> getGroupPath(T entity);

    Collection<K> getGroupItemIds(GroupInfo groupId);

    int getGroupItemsCount(GroupInfo groupId);

    boolean hasChildren(GroupInfo groupId);

    boolean containsGroup(GroupInfo groupId);
}
