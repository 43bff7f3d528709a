/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import org.springframework.stereotype.Component;

/** The persistence state of entity instances. */
@Component(EntityStates.NAME)
public class EntityStates {

    public static final String NAME = "cuba_EntityStates";

    /** Whether the entity is new: created and not yet stored. */
    public boolean isNew(Object entity) {
        return PersistenceHelper.isNew(entity);
    }
}
