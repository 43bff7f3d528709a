/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data;

import java.util.Collection;

/** The rows of a table, by id. */
public interface TableItems<I> {

    Collection<?> getItemIds();

    I getItem(Object itemId);
}
