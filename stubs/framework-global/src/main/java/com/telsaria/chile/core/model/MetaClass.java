/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public interface MetaClass extends MetadataObject {

    @Nullable
    MetaClass getAncestor();

    List<MetaClass> getAncestors();

    Collection<MetaClass> getDescendants();

    Session getSession();

    <T> Class<T> getJavaClass();

    @Nullable
    MetaProperty getProperty(String name);

    MetaProperty getPropertyNN(String name);

    @Nullable
    MetaPropertyPath getPropertyPath(String propertyPath);

    Collection<MetaProperty> getProperties();
}
