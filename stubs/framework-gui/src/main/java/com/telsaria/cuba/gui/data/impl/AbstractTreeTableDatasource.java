/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.cuba.core.entity.Entity;

/** A tree datasource for tree tables: {@link AbstractTreeDatasource} with caption rows. */
public abstract class AbstractTreeTableDatasource<T extends Entity<K>, K> extends AbstractTreeDatasource<T, K> {

    /** Whether the item is a caption row (a group header) rather than an entity row; none are by default. */
    public boolean isCaption(Object itemId) {
        return false;
    }

    public String getCaption(Object itemId) {
        return null;
    }
}
