/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** The operation a constraint narrows, stored by its id ("read" and "all" narrow the loads: PersistenceSecurityImpl). */
public enum ConstraintOperationType implements EnumClass<String> {
    CREATE("create"),
    READ("read"),
    UPDATE("update"),
    DELETE("delete"),
    ALL("all"),
    CUSTOM("custom");

    private final String id;

    ConstraintOperationType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static ConstraintOperationType fromId(String id) {
        for (ConstraintOperationType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
