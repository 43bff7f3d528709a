/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/** Called before a transaction commits, with the entities it managed. */
public interface BeforeCommitTransactionListener {

    void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities);
}
