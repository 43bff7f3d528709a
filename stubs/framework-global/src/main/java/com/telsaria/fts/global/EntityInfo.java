/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.global;

import java.io.Serializable;

/** An entity found by the full-text search: its name and id. */
public class EntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Object id;

    public EntityInfo(String entityName, Object id) {
        this.entityName = entityName;
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object getId() {
        return id;
    }

    /** "entityName-id", the term by which index documents link to this entity. */
    @Override
    public String toString() {
        return entityName + "-" + id;
    }
}
