/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.Session;

import javax.annotation.Nullable;

/** Entry point to the meta-model of the entities. */
public interface Metadata {

    String NAME = "cuba_Metadata";

    /** The named views of the entities. */
    default ViewRepository getViewRepository() {
        return AppBeans.get(ViewRepository.NAME);
    }

    Session getSession();

    MetadataTools getTools();

    ExtendedEntities getExtendedEntities();

    @Nullable
    MetaClass getClass(String name);

    MetaClass getClassNN(String name);

    @Nullable
    MetaClass getClass(Class<?> javaClass);

    MetaClass getClassNN(Class<?> javaClass);

    /** A new instance of the entity (of the class that extends it, where one does). */
    <T> T create(Class<T> entityClass);

    <T> T create(MetaClass metaClass);

    <T> T create(String entityName);
}
