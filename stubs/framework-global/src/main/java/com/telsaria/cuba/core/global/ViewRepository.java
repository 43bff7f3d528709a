/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;

import java.util.Collection;

import javax.annotation.Nullable;

/** The named views (which properties to load) of the entities. */
public interface ViewRepository {

    String NAME = "cuba_ViewRepository";

    View getView(MetaClass metaClass, String name);

    View getView(Class<?> entityClass, String name);

    @Nullable
    View findView(MetaClass metaClass, String name);

    Collection<String> getViewNames(MetaClass metaClass);

    void storeView(MetaClass metaClass, View view);
}
