/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model.impl;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.gui.model.CollectionContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A collection container holding a list of instances of one meta-class. */
public class CollectionContainerImpl<E> implements CollectionContainer<E> {

    protected final MetaClass entityMetaClass;
    protected final List<E> items = new ArrayList<>();

    public CollectionContainerImpl(MetaClass entityMetaClass) {
        this.entityMetaClass = entityMetaClass;
    }

    @Override
    public MetaClass getEntityMetaClass() {
        return entityMetaClass;
    }

    @Override
    public List<E> getItems() {
        return items;
    }

    public void setItems(Collection<E> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
    }
}
