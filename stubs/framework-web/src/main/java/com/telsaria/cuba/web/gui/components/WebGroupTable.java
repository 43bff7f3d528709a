/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.data.impl.GroupInfo;
import com.telsaria.cuba.web.widgets.CubaGroupTable;

import java.util.HashSet;
import java.util.Set;

/** The group table: grouping is kept (group rows are not drawn); rows are those of the table. */
public class WebGroupTable<E extends Entity> extends WebAbstractTable<CubaGroupTable, E> implements GroupTable<E> {

    protected Object[] groupProperties = new Object[0];
    protected final Set<GroupInfo> expanded = new HashSet<>();
    protected boolean fixedGrouping;

    @Override
    protected CubaGroupTable createComponent() {
        return new CubaGroupTableExt();
    }

    @Override
    protected void initComponent(CubaGroupTable component) {
        super.initComponent(component);
    }

    @Override
    public GroupDatasource getDatasource() {
        return (GroupDatasource) datasource;
    }

    @Override
    public void groupBy(Object... properties) {
        groupProperties = properties == null ? new Object[0] : properties;
    }

    @Override
    public void expandAll() {
    }

    @Override
    public void expand(GroupInfo groupId) {
        expanded.add(groupId);
    }

    @Override
    public void collapseAll() {
        expanded.clear();
    }

    @Override
    public void collapse(GroupInfo groupId) {
        expanded.remove(groupId);
    }

    @Override
    public boolean isExpanded(GroupInfo groupId) {
        return expanded.contains(groupId);
    }

    /** The group table's Vaadin table. */
    public static class CubaGroupTableExt extends CubaGroupTable {
    }
}
