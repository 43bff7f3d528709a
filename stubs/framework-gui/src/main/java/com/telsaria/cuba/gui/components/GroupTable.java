/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.impl.GroupInfo;

/** A table that groups its rows by columns. */
public interface GroupTable<E extends Entity> extends Table<E> {

    String NAME = "groupTable";

    void groupBy(Object... properties);

    @Override
    com.telsaria.cuba.gui.data.GroupDatasource getDatasource();

    void expandAll();

    void expand(GroupInfo groupId);

    void collapseAll();

    void collapse(GroupInfo groupId);

    boolean isExpanded(GroupInfo groupId);

    /** Gives the style name of a group row. */
    @FunctionalInterface
    interface GroupStyleProvider<E extends Entity> {
        String getStyleName(GroupInfo info);
    }

    /** Gives the style of rows and cells, and of group rows. */
    interface StyleProvider<E extends Entity> extends Table.StyleProvider<E> {
        /** The style of a group row; none by default. */
        default String getStyleName(GroupInfo info) {
            return null;
        }
    }
}
