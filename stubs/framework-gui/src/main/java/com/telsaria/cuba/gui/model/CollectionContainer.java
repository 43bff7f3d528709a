/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model;

import com.telsaria.chile.core.model.MetaClass;

/** A container of a collection of entities that screens bind to. */
public interface CollectionContainer<E> {

    MetaClass getEntityMetaClass();

    java.util.List<E> getItems();

    /** Replaces the container's items with the given ones (none when null). */
    void setItems(java.util.Collection<E> entities);
}
