/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.meta;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.TableItems;

import javax.annotation.Nullable;

/** Table rows that are entities, with the selected one. */
public interface EntityTableItems<E extends Entity> extends TableItems<E> {

    @Nullable
    E getSelectedItem();

    void setSelectedItem(@Nullable E item);
}
