/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** An operation on an entity instance that the user's row-level constraints forbid. */
public class RowLevelSecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String entity;

    public RowLevelSecurityException(String message, String entity) {
        super(message);
        this.entity = entity;
    }

    /** The name of the entity the operation was on. */
    public String getEntity() {
        return entity;
    }
}
