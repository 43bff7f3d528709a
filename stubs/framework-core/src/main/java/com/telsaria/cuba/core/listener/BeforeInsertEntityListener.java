/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.listener;

import com.telsaria.cuba.core.EntityManager;

/** Called before an entity of the listened class is insertd, in the same transaction. */
public interface BeforeInsertEntityListener<T> {

    void onBeforeInsert(T entity, EntityManager entityManager);
}
