/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.io.Serializable;
import java.util.UUID;

/** A UUID to be bound as PostgreSQL's uuid type. */
public class PostgresUUID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID value;

    public PostgresUUID(UUID value) {
        this.value = value;
    }

    public UUID getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
