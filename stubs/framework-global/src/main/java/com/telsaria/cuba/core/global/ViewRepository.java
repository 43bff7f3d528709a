/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;

import javax.annotation.Nullable;

/** The named views of the entities. */
public interface ViewRepository {

    /** The view of the entity class by that name; an error where there is none. */
    View getView(Class<?> entityClass, String name);

    View getView(MetaClass metaClass, String name);

    @Nullable
    View findView(MetaClass metaClass, String name);
}
