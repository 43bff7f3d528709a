/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;

import javax.annotation.Nullable;
import java.util.Collection;

/** The named views of the entities: the built-in _local, _minimal and _base and the ones the views files declare. */
public interface ViewRepository {

    String NAME = "cuba_ViewRepository";

    /** The view of that name; throws when the entity has none. */
    View getView(Class<?> entityClass, String name);

    View getView(MetaClass metaClass, String name);

    @Nullable
    View findView(MetaClass metaClass, String name);

    Collection<String> getViewNames(MetaClass metaClass);
}
