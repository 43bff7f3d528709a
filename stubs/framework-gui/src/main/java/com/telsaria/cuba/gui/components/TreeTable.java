/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;

/** A table whose rows form a tree. */
public interface TreeTable<E extends Entity> extends Table<E> {

    String NAME = "treeTable";

    void expandAll();

    void expand(Object itemId);

    void collapseAll();

    void collapse(Object itemId);

    int getLevel(Object itemId);

    boolean isExpanded(Object itemId);
}
