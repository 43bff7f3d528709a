/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** An entity instance could not be loaded: deleted, or hidden from the user. */
public class EntityAccessException extends RuntimeException {

    public EntityAccessException() {
        super("Unable to load entity instance");
    }

    public EntityAccessException(String message) {
        super(message);
    }

    public EntityAccessException(Class<?> entityClass, Object id) {
        super("Unable to load " + entityClass.getSimpleName() + " id=" + id);
    }
}
