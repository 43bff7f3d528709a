/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/** A component listing entities (table, tree), with selection and actions. */
public interface ListComponent<E extends Entity> extends Component, Component.BelongToFrame, ActionsHolder {

    boolean isMultiSelect();

    void setMultiSelect(boolean multiselect);

    @Nullable
    E getSingleSelected();

    Set<E> getSelected();

    void setSelected(@Nullable E item);

    void setSelected(Collection<E> items);

    CollectionDatasource getDatasource();

    void refresh();

    /** Gives the icon of an item. */
    @FunctionalInterface
    interface IconProvider<E extends Entity> {
        String getItemIcon(E entity);
    }
}
