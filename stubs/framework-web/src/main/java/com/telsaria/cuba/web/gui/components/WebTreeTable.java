/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.web.widgets.CubaTreeTable;

/** The tree table over the framework's Vaadin tree table. */
public class WebTreeTable<E extends Entity> extends WebAbstractTable<CubaTreeTable, E> implements TreeTable<E> {

    @Override
    protected CubaTreeTable createComponent() {
        return new CubaTreeTable();
    }

    /** A hierarchical datasource's rows hang under their parents (collapsed); a row without children has no expander. */
    @SuppressWarnings("unchecked")
    @Override
    protected void refreshRows() {
        super.refreshRows();
        if (!(datasource instanceof HierarchicalDatasource)) {
            return;
        }
        HierarchicalDatasource ds = (HierarchicalDatasource) datasource;
        // all rows, taken while flat (the tree table's own ids are its visible rows only)
        java.util.List<Object> ids = new java.util.ArrayList<>(component.getItemIds());
        for (Object id : ids) {
            Object parent = ds.getParent(id);
            if (parent != null && component.containsId(parent)) {
                component.setParent(id, parent);
            }
        }
        for (Object id : ids) {
            component.setChildrenAllowed(id, ds.hasChildren(id));
        }
    }

    @Override
    public void expandAll() {
        for (Object id : component.getItemIds()) {
            component.setCollapsed(id, false);
        }
    }

    @Override
    public void expand(Object itemId) {
        component.setCollapsed(itemId, false);
    }

    @Override
    public void collapseAll() {
        for (Object id : component.getItemIds()) {
            component.setCollapsed(id, true);
        }
    }

    @Override
    public void collapse(Object itemId) {
        component.setCollapsed(itemId, true);
    }

    @Override
    public int getLevel(Object itemId) {
        int level = 0;
        for (Object parent = component.getParent(itemId); parent != null; parent = component.getParent(parent)) {
            level++;
        }
        return level;
    }

    @Override
    public boolean isExpanded(Object itemId) {
        return !component.isCollapsed(itemId);
    }
}
