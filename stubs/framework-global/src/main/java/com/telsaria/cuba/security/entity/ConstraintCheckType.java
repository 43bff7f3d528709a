/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** Where a constraint is checked: in the database queries ("db", what CardSecurityServiceBean selects), in memory, or both. */
public enum ConstraintCheckType implements EnumClass<String> {
    DATABASE("db"),
    MEMORY("memory"),
    DATABASE_AND_MEMORY("db_and_memory");

    private final String id;

    ConstraintCheckType(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public static ConstraintCheckType fromId(String id) {
        for (ConstraintCheckType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
