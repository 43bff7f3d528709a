/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.meta;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.ValueSource;

/** A value source that is a property of an entity. */
public interface EntityValueSource<E extends Entity, V> extends ValueSource<V> {

    com.telsaria.chile.core.model.MetaClass getEntityMetaClass();

    MetaPropertyPath getMetaPropertyPath();

    E getItem();
}
