/* Stand-in for the framework (cuba security), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

/** Operations on entities that permissions are given for. */
public enum EntityOp implements EnumClass<String> {
    READ("read"),
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete");

    private final String id;

    EntityOp(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
