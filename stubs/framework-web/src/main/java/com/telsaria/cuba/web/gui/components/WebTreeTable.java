/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.web.widgets.CubaTreeTable;

/** The tree table over the framework's Vaadin tree table. */
public class WebTreeTable<E extends Entity> extends WebAbstractTable<CubaTreeTable, E> implements TreeTable<E> {

    @Override
    protected CubaTreeTable createComponent() {
        return new CubaTreeTable();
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
