/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/** Brings soft-deleted entities back. */
public interface EntityRestoreService {

    String NAME = "cuba_EntityRestoreService";

    void restoreEntities(Collection<Entity> entities);
}
